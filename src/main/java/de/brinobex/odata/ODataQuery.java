/*
 * Builds a GET URL from the operation name, its parameters and the $filter, $orderby and $expand
 * options, fetches it on a background thread and parses the verbose JSON envelope d.results. Each
 * result object is mapped by reflection onto a new T. params, orderby and expand only store values
 * that getUrl reads in doInBackground, so they must be called before execute(). Callers override
 * onPostExecute to receive the list on the main thread.
 */
package de.brinobex.odata;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an OData v2 collection or service operation as JSON in the background and hands one T per
 * result to onPostExecute, filled through T's public fields by name. On any failure the error is
 * logged and the result is null.
 */
public class ODataQuery<T> extends AsyncTask<Void, Void, List<T>> {
    private static final String TAG = "ODataQuery";
    /**
     * Matches "/Date(ms)/" with an optional suffix such as an offset, which is ignored; group 1 is
     * milliseconds since the epoch and may be negative.
     */
    private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

    private final ODataService service;
    private final Class<T> type;
    private final String name;
    private final String filter;
    private Param[] params = new Param[0];
    private String orderby;
    private String expand;

    public ODataQuery(ODataService service, Class<T> type, String name, String filter) {
        this.service = service;
        this.type = type;
        this.name = name;
        this.filter = filter;
    }

    public ODataQuery<T> params(Param... params) {
        // Replaces any earlier parameters instead of adding to them.
        this.params = params;
        return this;
    }

    public ODataQuery<T> orderby(String orderby) {
        this.orderby = orderby;
        return this;
    }

    public ODataQuery<T> expand(String expand) {
        this.expand = expand;
        return this;
    }

    String getUrl() {
        StringBuilder query = new StringBuilder();
        // Values are quoted first and then percent-encoded, so street value Am Ring is sent as
        // %27Am%20Ring%27. Every piece ends with '&', so $format=json closes the query with no
        // stray separator.
        for (Param param : params) query.append(param.name).append('=').append(encode(param.getValue())).append('&');
        if (filter != null) query.append("$filter=").append(encode(filter)).append('&');
        if (orderby != null) query.append("$orderby=").append(encode(orderby)).append('&');
        if (expand != null) query.append("$expand=").append(encode(expand)).append('&');
        return service.getUrl(name) + "?" + query + "$format=json";
    }

    @Override
    protected List<T> doInBackground(Void... voids) {
        String url = getUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", "application/json");
            try {
                // Any status other than 200 gives a null result.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, url + ": HTTP " + connection.getResponseCode());
                    return null;
                }
                // Expects {"d":{"results":[…]}}; a missing key throws JSONException, which is
                // caught below and also gives null.
                JSONArray results = new JSONObject(read(connection.getInputStream())).getJSONObject("d").getJSONArray("results");
                List<T> out = new ArrayList<>();
                for (int i = 0; i < results.length(); i++) out.add(fill(type, results.getJSONObject(i)));
                return out;
            } finally {
                // Runs after the return value is built, so the connection is closed on success and
                // on every exception.
                connection.disconnect();
            }
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            Log.e(TAG, url, e);
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        // Decodes as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }

    /**
     * Sets each public field of the new object whose name the JSON holds: String, int, Date from
     * "/Date(ms)/" and nested objects of the field's type. Other fields and members stay unset.
     */
    private static <O> O fill(Class<O> type, JSONObject json) throws ReflectiveOperationException, JSONException {
        // T and every nested type need a no-argument constructor; otherwise the
        // ReflectiveOperationException turns the whole result into null.
        O out = type.getDeclaredConstructor().newInstance();
        // getFields returns only public fields, including inherited ones.
        for (Field field : type.getFields()) {
            // Absent or JSON null values leave the field at the value the constructor gave it.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName()) || json.isNull(field.getName())) continue;
            Object value = json.get(field.getName());
            Class<?> fieldType = field.getType();
            if (fieldType == String.class) {
                field.set(out, json.getString(field.getName()));
            } else if (fieldType == int.class || fieldType == Integer.class) {
                // getInt also accepts numeric strings; anything else throws and fails the whole
                // query.
                field.set(out, json.getInt(field.getName()));
            } else if (fieldType == Date.class) {
                Matcher matcher = DATE.matcher(value.toString());
                // A date in any other form fails the whole query, not just this field.
                if (!matcher.matches()) throw new JSONException(field.getName() + ": no date: " + value);
                field.set(out, new Date(Long.parseLong(matcher.group(1))));
            } else if (value instanceof JSONObject && !((JSONObject) value).has("__deferred")) {
                // Recurses with the field's declared type, so nesting can go as deep as the JSON
                // does.
                field.set(out, fill(fieldType, (JSONObject) value));
            }
        }
        return out;
    }

    private static String encode(String value) {
        try {
            // URLEncoder writes a space as '+', which is replaced by %20.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A parameter of a service operation. */
    public static class Param {
        private final String name;
        private final String value;
        private final boolean quoted;

        /** Sent as an OData string literal: 'value', with each ' doubled. */
        public Param(String name, String value) {
            this(name, value, true);
        }

        /** With quoted false the value is sent as it is, e.g. a number. */
        public Param(String name, String value, boolean quoted) {
            this.name = name;
            // A null value becomes "", which a quoted parameter sends as ''.
            this.value = value == null ? "" : value;
            this.quoted = quoted;
        }

        String getValue() {
            // Each single quote is doubled inside the literal, so it's is sent as 'it''s'.
            return quoted ? "'" + value.replace("'", "''") + "'" : value;
        }
    }
}
