/*
 * Checks three view-level pieces with Robolectric: the Glide setup that the app's manifest module
 * applies, how MaxTextureSizeLinearLayout copies the canvas's bitmap limits into TextureLimits on
 * draw, and how DetachingRecyclerView lets go of its adapter and rows when it is removed from its
 * parent.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {

    @Test
    public void glideBuiltFromTheManifestAppliesTheModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps the format in a private field, read here by reflection; PREFER_ARGB_8888 is
        // the value expected once the module has been applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /**
     * A canvas whose acceleration flag the test chooses and whose maximum bitmap size is fixed at
     * 4096 by 2048, so limits that were read can be told apart from the starting zeros.
     */
    private static class GpuCanvas extends Canvas {
        private final boolean accelerated;

        GpuCanvas(boolean accelerated) {
            this.accelerated = accelerated;
        }

        @Override
        public boolean isHardwareAccelerated() {
            return accelerated;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return 4096;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return 2048;
        }
    }

    @Test
    public void textureLimitsAreReadOnTheFirstAcceleratedDrawOnly() {
        // The limits are static and outlive any one layout, so they are reset to 0 to make the
        // asserts depend only on this test's draws.
        TextureLimits.maxWidth = 0;
        TextureLimits.maxHeight = 0;
        MaxTextureSizeLinearLayout software = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        assertFalse(software.willNotDraw());
        // A software canvas leaves the limits at 0 yet still sets willNotDraw, so the framework
        // skips this layout's onDraw from then on.
        software.onDraw(new GpuCanvas(false));
        assertEquals(0, TextureLimits.maxWidth);
        assertTrue(software.willNotDraw());

        // Uses the three-argument constructor so both constructors are exercised; the accelerated
        // draw copies the canvas limits, 4096 and 2048.
        MaxTextureSizeLinearLayout gpu = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null, 0);
        gpu.onDraw(new GpuCanvas(true));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        assertTrue(gpu.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterAndRecyclesRows() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // An array, so the anonymous adapter can change the count it captures.
        final int[] recycled = {0};
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                recycled[0]++;
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(list, new FrameLayout.LayoutParams(400, 800));
        // An exact 400 by 800 layout leaves room for all three text rows, so all three are bound
        // and attached before removal.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        assertEquals(3, list.getChildCount());

        // Removing the list detaches it from the window: the adapter is dropped, its three rows
        // are taken off, and each passes through onViewRecycled once.
        root.removeView(list);
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
        assertEquals(3, recycled[0]);
    }
}
