/*
 * Drives the music and podcast screens as a user would, starting from the dashboard, with TestHost
 * delivering service work and StubServer serving the feed, episodes and stream stats. Media
 * players report a three-second length and metadata comes from tags the tests register, so
 * playback, track info and ringtone paths run without real audio. Each action is followed by a
 * TestHost run or runUntil before the asserts, and controller keeps the last opened screen so
 * tests can recreate it. Helpers lay the window out at 1080 by 1920, since the lists only bind
 * rows after a layout.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.net.InetSocketAddress;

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
        // Every source reports 3000 ms of audio and prepares with no delay, so playback starts on
        // any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Mounted storage lets the ringtone paths that check it go ahead.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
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
        // Item 0 opens the music screen and item 1 the podcast screen in these tests. The click
        // only records the intent it starts, so the next screen is built from that intent and run
        // until its services settle.
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView grid = layOut(dashboard);
        grid.findViewHolderForAdapterPosition(item).itemView.performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        host.run();
        return controller.get();
    }

    /**
     * Measuring and laying out the whole window is what makes the RecyclerView bind its rows;
     * without it, view holder lookups give null. AppStart uses it too.
     */
    static RecyclerView layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * Every row must fit in the 1920-pixel window, or its view holder lookup gives null.
     */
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

    /**
     * onPrepareOptionsMenu is run on the toolbar's menu, so checked and visible states match the
     * screen's current state.
     */
    static Menu menu(Activity activity) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Names come out as the part after the last dot, plus ":STATUS" when the status extra is
     * present. The recorded broadcasts are cleared afterwards, so each call returns only those
     * sent since the last clear.
     */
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
        // The first row is marked current before anything plays.
        assertTrue(layOut(music).findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals(null, menu(music).findItem(R.id.refresh));
    }

    @Test
    public void thePodcastScreenExpandsItsFeedSavesItAndRefreshes() throws Exception {
        Activity podcast = open(1);
        // A first open finds no saved playlist, expands the feed and saves the result, in that
        // order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts().subList(0, 3));
        assertEquals(List.of("Episode one", "Episode two", "Welcome"), rows(podcast));
        assertTrue(app.getFileStreamPath("Audio352227_playlist.json").exists());

        android.view.MenuItem refresh = menu(podcast).findItem(R.id.refresh);
        podcast.onOptionsItemSelected(refresh);
        // The refresh item shows its action view while the refresh runs and collapses it once
        // TestHost has finished the work.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals(List.of("Episode one", "Episode two", "Welcome"), rows(podcast));
    }

    @Test
    public void aRefreshThatAddsAnEpisodeAboveThePlayingOneKeepsItCurrent() throws Exception {
        Activity podcast = open(1);
        // Row 1, Episode two, starts playing before the feed changes.
        layOut(podcast).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        Path files = Files.createTempDirectory("feed");
        // The new episode is put before the first item, so every old episode moves down by one.
        Files.writeString(files.resolve("feed.xml"), Files.readString(Paths.get("stubs/server/files/feed.xml")).replaceFirst("<item>",
                "<item><title>Episode zero</title><enclosure url=\"http://localhost:8642/episode0.ogg\" type=\"audio/ogg\" /></item><item>"));
        server.stop();
        // The server is restarted so it serves the changed feed from the temporary folder.
        server = StubServer.start(StubServer.DEFAULT_PORT, files);

        podcast.onOptionsItemSelected(menu(podcast).findItem(R.id.refresh));
        host.run();
        assertEquals(List.of("Episode zero", "Episode one", "Episode two", "Welcome"), rows(podcast));
        // The same episode stays current, and its row's highlight moves with it from position 1 to
        // 2.
        assertEquals("Episode two", player().getCurrentTitle());
        assertTrue(layOut(podcast).findViewHolderForAdapterPosition(2).itemView.isActivated());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsDriveThePlayer() throws Exception {
        Activity music = open(0);
        layOut(music).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals("Evening", ((TextView) music.findViewById(R.id.track_title)).getText().toString());
        // While playing only pause shows; play replaces it once paused or stopped.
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
        // Stopping resets the time view to the start.
        assertEquals("0:00", ((TextView) music.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, music.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndSurviveARestart() throws Exception {
        Activity music = open(0);
        click(music, R.id.indicator_repeat);
        // Repeat cycles through one track, all tracks and off, and a fourth tap returns to one
        // track; each step shows its toast.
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

        // recreate rebuilds the screen, so the checked modes must come back without the old
        // activity.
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
    public void afterAShuffleARowPlaysTheTrackItShows() throws Exception {
        // Runs the same check on the music and the podcast screen.
        for (int item : new int[] {0, 1}) {
            Activity screen = open(item);
            String first = rows(screen).get(0);
            click(screen, R.id.indicator_shuffle);
            // Shuffle off then on reshuffles; repeating until the first row changes makes sure the
            // list shows a new order.
            while (((PlaylistAdapter) layOut(screen).getAdapter()).getItem(0).title.equals(first)) {
                click(screen, R.id.indicator_shuffle);
                click(screen, R.id.indicator_shuffle);
            }
            String shown = rows(screen).get(0);
            layOut(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
            host.run();
            // Tapping row 0 must play the track that row shows, not the one at that position in
            // the original order.
            assertEquals(shown, player().getCurrentTitle());
        }
    }

    @Test
    public void shareSendsTheListeningToTextAndGotoCurrentTrackShowsItsToast() throws Exception {
        Activity music = open(0);
        music.onOptionsItemSelected(menu(music).findItem(R.id.share));
        Intent share = shadowOf(music).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 is the row menu's share entry and id 2 picks the row, here the live stream,
        // whose text also carries its address.
        music.onContextItemSelected(new RoboMenu(music).add(4, 2, 0, "Share"));
        assertEquals("Listening to Live radio http://localhost:8642/live", shadowOf(music).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        music.onOptionsItemSelected(menu(music).findItem(R.id.goto_current_track));
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks "Track info" for the row and waits for the info dialog or the failure toast.
     */
    private Dialog trackInfo(Activity screen, int index) {
        // Group 6 is the track info entry and the item id picks the row. The wait ends on a
        // showing info dialog that is new or was hidden before, or on a new toast; a dialog that
        // stayed shown throughout does not count, so an old one is not taken for the answer.
        Dialog before = ShadowDialog.getLatestDialog();
        boolean wasShowing = before != null && before.isShowing();
        int toasts = ShadowToast.shownToastCount();
        screen.onContextItemSelected(new RoboMenu(screen).add(6, index, 0, "Track info"));
        host.runUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof AlertDialog && latest.isShowing() && (latest != before || !wasShowing)
                    || ShadowToast.shownToastCount() > toasts;
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null for a hidden view, so asserts can tell a hidden field from an empty one.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Registers tags for the asset's data source, so the metadata retriever returns them for that
     * file; artist and year are the same on every call.
     */
    private void tag(String asset, String title, String album) throws IOException {
        DataSource source = TestHost.asset(app, asset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ellamai Voices");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndComesBackAfterARestart() throws Exception {
        tag("Audio352227/playlist_823037_702461_352227/welcome.ogg", "Welcome", "Podcast extras");
        Activity podcast = open(1);
        Dialog info = trackInfo(podcast, 2);
        assertEquals("Welcome", text(info, R.id.title_text));
        assertEquals("Ellamai Voices", text(info, R.id.artist_text));
        assertEquals("Podcast extras", text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        // Only the tag fields show for an asset; the stream stats and the description heading stay
        // hidden.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.description_heading).getVisibility());
        // Dialog 3, the progress dialog, was never created, and the finished task is cleared.
        assertEquals(null, shadowOf(podcast).getDialogById(3));
        assertEquals(null, ((Audio352227) podcast).trackInfoTask);

        controller.recreate();
        host.run();
        // Robolectric's activity keeps no managed dialogs to restore, so the test reopens the
        // dialog the screen saved as showing, as Android's restore does.
        Audio352227 recreated = (Audio352227) controller.get();
        // The new screen remembers that the dialog was showing but holds no pending lookup.
        assertTrue(recreated != podcast && recreated.showingTrackInfo);
        assertEquals(null, recreated.gettingTrackInfoItem);
        recreated.showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance must show the same tags.
        assertTrue(restored != info);
        assertEquals("Welcome", text(restored, R.id.title_text));
        assertEquals("Podcast extras", text(restored, R.id.album_text));

        // A restart while the info is fetched: Android restores the progress dialog, which
        // fetches it again before the restarted screen's list has loaded.
        recreated.onContextItemSelected(new RoboMenu(recreated).add(6, 2, 0, "Track info"));
        controller.recreate();
        ((Activity) controller.get()).showDialog(3);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Welcome", text(ShadowDialog.getLatestDialog(), R.id.title_text));

        tag("Audio351577/playlist_823037_702461_351577/morning.ogg", "Morning", "Greetings");
        Activity music = open(0);
        info = trackInfo(music, 0);
        assertEquals("Morning", text(info, R.id.title_text));
        assertEquals("Greetings", text(info, R.id.album_text));
        // For this music asset the year stays hidden even though a year tag is registered, and the
        // description shows its no-information text.
        assertEquals(null, text(info, R.id.year_text));
        assertEquals("No information is available", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatsOrTheItemWhenThePageCannotBeRead() throws Exception {
        Activity music = open(0);
        Dialog info = trackInfo(music, 2);
        // The stream title from the stats page follows the item title after an empty line.
        assertEquals("Live radio" + System.lineSeparator() + System.lineSeparator() + StubServer.STREAM_TITLE, text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online"));
        // The stats text runs from the online status down to the maximum listeners and bitrate,
        // each on its own line.
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Maximum listeners: 32" + System.lineSeparator() + "Bitrate: 32 kbps"));
        info.dismiss();

        server.stop();
        // Android prepares a managed dialog each time it is shown; Robolectric's activity only
        // when it creates one, so the test lets it create the dialog anew.
        music.removeDialog(2);
        info = trackInfo(music, 2);
        // With the server stopped the page cannot be read, so the dialog falls back to the item's
        // own title and description and hides the stats.
        assertEquals("Live radio", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("The live stream", text(info, R.id.description_text));
    }

    @Test
    public void anUnreadableAssetShowsTheFailureToast() throws Exception {
        // The retriever throws for this asset, which must end in the failure toast and clear the
        // lookup state.
        ShadowMediaMetadataRetriever.addException(TestHost.asset(app, "Audio352227/playlist_823037_702461_352227/welcome.ogg"), new IllegalArgumentException("not audio"));
        Audio352227 podcast = (Audio352227) open(1);
        trackInfo(podcast, 2);
        assertEquals("Could not get the track info", ShadowToast.getTextOfLatestToast());
        assertEquals(null, podcast.gettingTrackInfoItem);
        assertFalse(podcast.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        Audio351577 music = (Audio351577) open(0);
        // A stream server slow to give its stats page, so the lookup is still running.
        server.stop();
        // Binds the stub's port, so the stream's stats request lands here.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.DEFAULT_PORT), 0);
        slow.createContext("/", exchange -> {
            try {
                // The one-second wait keeps the lookup running while the progress dialog is
                // cancelled.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "<html><body>0,1,0,32,0,32,Live radio</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A thread pool lets the server keep answering while a handler sleeps.
        slow.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        slow.start();
        try {
            music.onContextItemSelected(new RoboMenu(music).add(6, 2, 0, "Track info"));
            // The task is kept before cancelling, because the screen clears its field.
            TrackInfoTask task = music.trackInfoTask;
            ShadowDialog.getLatestDialog().cancel();
            // A cancelled AsyncTask still reaches FINISHED after onCancelled, so the wait ends
            // without the server's answer.
            host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertTrue(task.isCancelled());
            assertEquals(null, music.trackInfoTask);
            assertFalse(music.showingTrackInfo);
            // No info dialog may appear for a cancelled lookup.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            slow.stop(0);
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // ERRORED stands for the user refusing to let the app change system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The tests use group 1 for ringtone, 2 for notification and 3 for alarm, as their asserts
     * show, and the item id picks the row.
     */
    private void setTone(Activity screen, int group, int index) {
        screen.onContextItemSelected(new RoboMenu(screen).add(group, index, 0, "Set tone"));
        host.run();
    }

    @Test
    public void setAsToneSetsEachTypeOnceThePermissionsAreGranted() throws Exception {
        // With both the settings and the storage permission granted, no dialog or request stands
        // in the way.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity music = open(0);
        setTone(music, 3, 0);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        Activity podcast = open(1);
        setTone(podcast, 1, 2);
        setTone(podcast, 2, 2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void refusalsLeaveNothingPending() throws Exception {
        Activity music = open(0);
        allowWriteSettings(false);
        setTone(music, 2, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Refusing the settings dialog must drop the pending tone, so a later allowed result from
        // the settings screen sets nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        allowWriteSettings(true);
        ((Audio351577) music).onActivityResult(50, Activity.RESULT_OK, null);

        setTone(music, 2, 0);
        int code = shadowOf(music).getLastRequestedPermission().requestCode;
        // Denying the storage permission likewise drops the request, so granting it afterwards
        // changes nothing.
        music.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((Audio351577) music).onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        setTone(music, 1, 2);
        // A live stream row is refused with a toast.
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
        // A device with no phone type cannot ring, so ringtones are refused there.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        setTone(music, 1, 0);
        assertEquals("This device cannot ring, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
