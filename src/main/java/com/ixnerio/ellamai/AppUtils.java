/*
 * Looks up the app's label, either as a resource id from the application info or as text from an
 * explicit string resource, with the package manager's label as the fallback.
 */
package com.ixnerio.ellamai;

import android.content.Context;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getDefaultIcon(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppTitle(Context context, int titleResId) {
        if (titleResId > 0)
            return context.getString(titleResId);
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
