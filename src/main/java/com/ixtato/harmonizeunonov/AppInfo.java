package com.ixtato.harmonizeunonov;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The resource id of the app's label, or 0 when the label is plain text. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label, from the given resource when there is one. */
    public static String getAppName(Context context, int fallbackId) {
        return fallbackId > 0 ? context.getString(fallbackId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
