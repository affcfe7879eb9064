/*
 * Configures a dashboard screen by overriding the settings hooks of DashboardActivity (layout
 * resource, column and span limits, decorations, toolbar, ads and analytics labels) and turns item
 * clicks into navigation. Clicks enter through the holder overload of onItemClick, which passes
 * the adapter position, item id and binding on to the four-argument overload. There the position
 * indexes the activity_000_classes string array, and Navigator.launch starts the activity class
 * named at that index. When sharedTransitionEnabled is set, the clicked card's views first get
 * transition names built from the item id, and the target theme's app bar layout decides which
 * shared names they are paired with.
 */
package com.ixnerio.ellamai;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemClickListener,
        ClassNamesProvider {

    /**
     * isRootDashboard returns this constant, so while it is true isParentReachable always returns
     * false.
     */
    private static final boolean rootDashboardEnabled = true;
    private boolean firstLaunch = true;
    private boolean visible = true;

    /**
     * Static, so one instance is created lazily by getItemBindingUtils and then reused by every
     * instance of this class.
     */
    private static DefaultItemBindingUtils itemBindingUtils;
    /**
     * Used only by isParentReachable to ask whether the "material" theme is available for this
     * activity.
     */
    private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();

    /**
     * The cast throws ClassCastException if the binding is of any other generated binding type.
     */
    public com.ixnerio.ellamai.databinding.DashboardItemBinding getBinding(ViewDataBinding binding) {
        return (com.ixnerio.ellamai.databinding.DashboardItemBinding) binding;
    }

    @SuppressWarnings("unused")
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // With CLEAR_TOP, if this dashboard is already in the task, the activities above it are
        // closed instead of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Walks the tree depth-first, detaching each background's drawable callback and emptying each
     * ViewGroup only after all of its children have been visited.
     */
    private void unbindDrawables(View view) {
        if (view == null)
            return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are removed only after the loop ends, so the count and indices stay stable
            // while recursing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    public Class<com.ixnerio.ellamai.databinding.DashboardItemBinding> getItemBindingClass() {
        return com.ixnerio.ellamai.databinding.DashboardItemBinding.class;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the same class-name array as getClassNamesArray, but through this activity's own
        // resources rather than a supplied context.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        return new DashboardAdapter(this, this, "3:1");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        // With the background image disabled below, 0 stands for no drawable resource.
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboardEnabled;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // With rootDashboardEnabled true, the theme check is short-circuited and never runs.
        return !isRootDashboard() && activityHelper.isThemeAvailable(this, "material");
    }

    public void onItemClick(View view, int position, long itemId, ViewDataBinding binding) {
        getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        // A position at or beyond the number of class names, or RecyclerView.NO_POSITION (-1)
        // while the list is laid out again, launches nothing.
        if (position >= 0 && position < classNames.length) {
            String className = classNames[position];
            if(sharedTransitionEnabled) {
                // Reads the app_bar_layout attribute from the theme of the activity about to be
                // launched, giving the layout resource id its app bar uses.
                int appBarLayout = ThemeUtils.resolveThemeAttr(ThemeUtils.getActivityTheme(this, className), R.attr.app_bar_layout);
                boolean collapsing;
                boolean noImage = true;
                // Maps the app bar layout to two flags: collapsing_app_bar_no_image gives
                // collapsing=true, noImage=true; collapsing_app_bar_with_image gives true,false;
                // standard_app_bar_no_image gives false,true; any other layout gives false,false.
                switch (appBarLayout) {
                    case R.layout.collapsing_app_bar_no_image:
                        collapsing = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        collapsing = true;
                        noImage = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        collapsing = false;
                        break;
                    default:
                        collapsing = false;
                        noImage = false;
                        break;
                }
                com.ixnerio.ellamai.databinding.DashboardItemBinding b = (com.ixnerio.ellamai.databinding.DashboardItemBinding) binding;
                CardView item = b.itemRoot;
                if(item != null) {
                    // Names carry the item id so each card gets its own name, e.g. itemId 7 gives
                    // "item_root_7" and "item_image_7".
                    ViewCompat.setTransitionName(item, "item_root_" + itemId);
                }
                ImageView image = b.itemImage;
                if(image != null) {
                    ViewCompat.setTransitionName(image, "item_image_" + itemId);
                }
                View statusBarBackground = findViewById(android.R.id.statusBarBackground);
                View navigationBarBackground = findViewById(android.R.id.navigationBarBackground);
                // Holds at most five pairs here: image, title, status bar, navigation bar and
                // toolbar.
                List<Pair> sharedItems = new ArrayList<>(8);
                if(image != null) {
                    // item image maps to the activity image unless it is a plain color
                    // or the target app bar has no image
                    sharedItems.add(Pair.create(image, !(image.getDrawable() instanceof ColorDrawable) && !noImage ? "activity_image" : "app_bar_layout"));
                }
                TextView title = b.itemTitle;
                if(title != null) {
                    ViewCompat.setTransitionName(title, "item_title_" + itemId);
                    // item title maps to the collapsing toolbar or the plain toolbar
                    sharedItems.add(Pair.create(title, collapsing ? "collapsing_toolbar" : "toolbar"));
                }
                // status and navigation bar always take part in shared transition
                sharedItems.add(Pair.create(statusBarBackground, "android:status:background"));
                sharedItems.add(Pair.create(navigationBarBackground, "android:navigation:background"));
                sharedItems.add(Pair.create(toolbar, "toolbar"));
                className = classNames[position];
                sharedItems.toArray(new Pair[sharedItems.size()]);
            } else {
                className = classNames[position];
            }
            // Launches by class name string taken from the resource array, not by a Class
            // reference.
            Navigator.launch(this, className);
            // The shared transition state is reset after each launch, on both the transition and
            // non-transition branches.
            TransitionState.pendingTransition = false;
            TransitionState.transitionCount = 0;
        }
    }

    @Override
    public void onItemClick(View view, DashboardViewHolder holder) {
        // holder.binding reaches the other overload unchanged, where it is cast to
        // DashboardItemBinding only when shared transitions are enabled.
        onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
    }
}
