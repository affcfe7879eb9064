/*
 * Checks the dashboard activity's grid of audio screens. setUp creates the activity, then measures
 * and lays out its RecyclerView at 1080 by 1920, so that view holders exist for both items. The
 * tests read item titles, check that each click starts the matching screen, and check that a
 * position beyond the list, or a holder waiting for relayout, starts nothing.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private Dashboard_000 dashboard;
    private RecyclerView grid;

    @Before
    public void setUp() {
        dashboard = Robolectric.setupActivity(Dashboard_000.class);
        grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Without this measure and layout pass, findViewHolderForAdapterPosition returns null and
        // titleAt would fail.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
    }

    private String titleAt(int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void showsTheTitlesOfBothAudioScreens() {
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Music", titleAt(0));
        assertEquals("Podcast", titleAt(1));
        assertEquals("Audio Player", dashboard.getTitle().toString());
    }

    @Test
    public void clickingAnItemOpensItsScreen() {
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Audio351577.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Audio352227.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPositionOutsideTheListOpensNothing() {
        // Position 2 equals the item count, one past the last item.
        dashboard.onItemClick(null, 2, 2, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // A tap while the list waits to be laid out again: the holder has no adapter position.
        View item = grid.findViewHolderForAdapterPosition(0).itemView;
        // After notifyDataSetChanged, the kept item view is tapped before any new layout.
        grid.getAdapter().notifyDataSetChanged();
        item.performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
