/*
 * Starts screens by class name within the calling activity's package; the class must be an
 * activity declared in the app.
 */
package com.ixnerio.ellamai;

import android.app.Activity;
import android.content.Intent;

public final class Navigator {

    private Navigator() {
    }

    /**
     * Opens the screen of this app named by its class name.
     */
    public static void launch(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, className));
    }
}
