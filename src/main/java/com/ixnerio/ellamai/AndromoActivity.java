/*
 * Base activity for the app's screens. onCreate() first calls the subclass's setContentView(),
 * then looks up R.id.toolbar in that layout and installs it as the support action bar, showing the
 * up arrow when isParentReachable() is true. The other protected methods are hooks with defaults
 * that subclasses override. onOptionsItemSelected() closes the screen on up only under that same
 * isParentReachable() flag, so the arrow and its handling stay in step.
 */
package com.ixnerio.ellamai;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The activity every screen of the app extends: it lays out the screen through setContentView()
 * and uses the layout's toolbar as the action bar. The screens override the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a theme family is available on this device.
     */
    public static class ThemeChecker {
        public boolean isThemeAvailable(Context context, String themeName) {
            // Only the "material" family is recognised, and only from Lollipop (API 21) on; any
            // other name, null included, gives false because equals() is called on the literal.
            return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected Toolbar toolbar;
    /**
     * Shared element transitions between screens; off in this app.
     */
    protected boolean sharedTransitionEnabled;

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, since findViewById() searches
        // only the current content view; a layout without R.id.toolbar leaves toolbar null and the
        // action bar untouched.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screen's own menu items are inflated by the screen; the flag says whether the base
     * menu adds its own share action, which this app has none of.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareAction) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up button goes back to the screen this one was opened from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both conditions are needed: when isParentReachable() is false, the home item falls
        // through to the superclass, matching the up arrow that onCreate() left hidden.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf() turns a null title into the text "null" rather than failing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called with the toolbar's background and text colours once an image swatch gives them.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Called when an ad may be loaded late; ads are not shown in this app.
     */
    public void onDelayedAdLoad() {
    }
}
