/*
 * Resolves theme attributes to resource ids or colours, and builds the theme an activity is
 * declared with. Every lookup answers 0 when the theme lacks the attribute, so callers must treat
 * 0 as missing.
 */
package com.ixnerio.ellamai;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme, or of another activity's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        return resolveThemeAttr(context.getTheme(), attr);
    }

    public static int resolveThemeAttr(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; resourceId is 0 when
        // that value is written inline rather than as a resource.
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A colour resource is read through the theme, so theme-dependent colours resolve; an
        // inline colour is taken from data as it is.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int fallbackColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // A colour of 0, fully transparent black, counts as missing too and gets the fallback.
        return color != 0 ? color : fallbackColor;
    }

    /**
     * The theme an activity of this app is declared with, or the app's theme.
     */
    public static Resources.Theme getActivityTheme(Context context, String className) {
        Resources.Theme theme = context.getResources().newTheme();
        // Starts from the application theme, which is kept whenever the activity declares none or
        // cannot be found.
        int themeResId = context.getApplicationInfo().theme;
        try {
            int activityTheme = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
            if (activityTheme != 0)
                themeResId = activityTheme;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing activity only logs the stack trace and keeps the application theme.
            e.printStackTrace();
        }
        // force true lets the style override values already present in the new theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }
}
