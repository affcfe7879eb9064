package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    private Application app;
    private TestHost host;
    private StubServer server;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new TestHost(app);
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the dashboard's item as a tap would, and the screen it starts.
     */
    private Activity open(int item) throws ClassNotFoundException {
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView grid = layOut(dashboard);
        grid.findViewHolderForAdapterPosition(item).itemView.performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        host.run();
        return controller.get();
    }

    static RecyclerView layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static List<String> rows(Activity activity) {
        RecyclerView list = layOut(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class.getName());
    }

    static Menu menu(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private List<String> managerBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().contains("PlaylistManager"))
                names.add(intent.getAction().replaceFirst(".*\\.", "") + (intent.hasExtra("com.ixnerio.ellamai.PlaylistManager.extra.STATUS")
                        ? ":" + intent.getStringExtra("com.ixnerio.ellamai.PlaylistManager.extra.STATUS") : ""));
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    @Test
    public void theMusicScreenListsItsThreeTracks() throws Exception {
        Activity music = open(0);
        assertEquals("Music", music.getTitle().toString());
        assertEquals(List.of("Morning", "Evening", "Live radio"), rows(music));
        assertTrue(layOut(music).findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals(null, menu(music).findItem(R.id.refresh));
    }

    @Test
    public void thePodcastScreenExpandsItsFeedSavesItAndRefreshes() throws Exception {
        Activity podcast = open(1);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts().subList(0, 3));
        assertEquals(List.of("Episode one", "Episode two", "Welcome"), rows(podcast));
        assertTrue(app.getFileStreamPath("Audio352227_playlist.json").exists());

        android.view.MenuItem refresh = menu(podcast).findItem(R.id.refresh);
        podcast.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals(List.of("Episode one", "Episode two", "Welcome"), rows(podcast));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveThePlayer() throws Exception {
        Activity music = open(0);
        layOut(music).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals("Evening", ((TextView) music.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, music.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, music.findViewById(R.id.play).getVisibility());

        click(music, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertEquals(View.VISIBLE, music.findViewById(R.id.play).getVisibility());
        click(music, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        click(music, R.id.next);
        assertEquals("Live radio", player().getCurrentTitle());
        click(music, R.id.prev);
        assertEquals("Evening", player().getCurrentTitle());
        click(music, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals("0:00", ((TextView) music.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, music.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() throws Exception {
        Activity music = open(0);
        click(music, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(music, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(music, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(music, R.id.indicator_repeat);
        click(music, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(menu(music).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu(music).findItem(R.id.shuffle_mode_on).isChecked());

        controller.recreate();
        host.run();
        Activity restarted = controller.get();
        assertTrue(menu(restarted).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu(restarted).findItem(R.id.shuffle_mode_on).isChecked());
        click(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(menu(restarted).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheListeningToTextAndGotoCurrentTrackShowsItsToast() throws Exception {
        Activity music = open(0);
        music.onOptionsItemSelected(menu(music).findItem(R.id.share));
        Intent share = shadowOf(music).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning", share.getStringExtra(Intent.EXTRA_TEXT));

        music.onContextItemSelected(new RoboMenu(music).add(4, 2, 0, "Share"));
        assertEquals("Listening to Live radio http://localhost:8642/live", shadowOf(music).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        music.onOptionsItemSelected(menu(music).findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
