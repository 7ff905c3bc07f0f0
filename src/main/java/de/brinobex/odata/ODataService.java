package de.brinobex.odata;

import android.content.Context;

/**
 * The root of an OData service, e.g. "http://host/odata/". Queries are sent below it.
 */
public class ODataService {
    private final String url;
    private final Context context;

    public ODataService(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    /** The URL of a collection or service operation of this service. */
    String getUrl(String name) {
        return url.endsWith("/") ? url + name : url + "/" + name;
    }
}
