/*
 * Keeps a screen's ad slot out of the layout: attach() hides the given container and refresh()
 * does nothing, so callers need no ad checks of their own.
 */
package com.ixnerio.ellamai;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and keeps the ad slot of a
 * screen hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
