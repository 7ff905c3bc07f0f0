/*
 * Reads the service address from the application's manifest meta-data. It gives null instead of
 * throwing when the package lookup fails or the bundle or key is missing.
 */
package de.brinobex.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetadataHelper {
    private static final String URL = "url";

    /** The OData service URL from the application's meta-data "url" in the manifest. */
    public static String getUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(URL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
