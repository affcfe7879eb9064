/*
 * Sets up a dashboard screen as a grid. onCreate finds the recycler and gives it a grid layout
 * with the orientation's span count. It adds spacing and a background when the hooks ask for them,
 * then installs the subclass's adapter and attaches ads. The adapter may call back into
 * getSpanCount and getItemBindingUtils, so those must answer by the time onCreate reaches
 * createAdapter.
 */
package com.ixnerio.ellamai;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A screen that shows the app's screens as a grid of items, laid out from the hooks a dashboard
 * overrides: the spans of each orientation, the spacing between items and its background.
 */
public abstract class DashboardActivity extends AndromoActivity {
    /**
     * Set in onCreate and null before it runs.
     */
    protected RecyclerView recyclerView;

    protected abstract DashboardAdapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    /**
     * 1 spaces the items apart by the decoration size; other types leave them touching.
     */
    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout holding R.id.recycler must be in place once super.onCreate returns, or the
        // lookup gives null and the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount()));
        if (getDecorationType() == 1) {
            // Converts the dp size to whole pixels; for example, 4dp at a density of 2.0 gives
            // 8px.
            final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(), getResources().getDisplayMetrics()));
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every side of every item gets the same offset, so neighbouring items end up
                    // twice the space apart (16px in the example) and edge items once the space
                    // from the grid edge.
                    outRect.set(space, space, space, space);
                }
            });
        }
        if (getBackgroundImageEnabled())
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        recyclerView.setAdapter(createAdapter());
        // When ads are shown, the layout must hold a LinearLayout with id contentAdLayout.
        if (getShowAdsOnDashboard())
            AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The orientation's span count, at least the minimum.
     */
    int getSpanCount() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The minimum wins over a smaller orientation maximum: with a minimum of 2, portrait 3 and
        // landscape 1, portrait gives 3 and landscape gives 2.
        return Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
    }
}
