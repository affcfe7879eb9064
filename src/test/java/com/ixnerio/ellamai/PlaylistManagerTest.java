/*
 * Tests the four playlist manager services, each driven the same way through a Manager entry.
 * Intents are named com.ixnerio.ellamai.<name>.PlaylistManager.action.<ACTION> and carry extras
 * under one shared prefix. Each manager's current playlist is set and read through method
 * references, and its persisted status is read back from the app. A stub server is started before
 * each test and stopped after it; that server supplies what EXPAND fetches, and stopping it makes
 * expansion fail. Starting several intents before a single host.run() queues them together, which
 * is how the cancel tests place a CANCEL behind a LOAD or EXPAND.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key and by the STATUS extra on broadcasts.
     */
    private static final String EXTRA = "com.ixnerio.ellamai.PlaylistManager.extra.";
    private Application app;
    private TestHost host;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new TestHost(app);
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * One manager as a screen drives it: its class, action prefix, static playlist and status.
     */
    private static final class Manager {
        /**
         * Service class that the intents are addressed to.
         */
        final Class<?> type;
        /**
         * Middle part of the action string, also used in file names and assertion messages.
         */
        final String name;
        /**
         * Getter for the manager's current playlist, which tests must set before use because it
         * persists between calls.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        /**
         * Reads back the status the manager last recorded for the app.
         */
        final Function<Application, PlaylistStatus> status;

        Manager(Class<?> type, String name, Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<Application, PlaylistStatus> status) {
            this.type = type;
            this.name = name;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }
    }

    /**
     * Kept as its own constant for the single-manager tests; its resource arrays are used to
     * expand every manager.
     */
    private static final Manager AUDIO_352227 = new Manager(Audio352227_PlaylistManager.class, "Audio352227",
            Audio352227_PlaylistManager::getCurrentPlaylist, Audio352227_PlaylistManager::setCurrentPlaylist, Audio352227_PlaylistManager::readStatus);

    /**
     * All four managers expand the same arrays and skeletal folder, so roundTrip expects identical
     * titles from each.
     */
    private static final List<Manager> MANAGERS = List.of(AUDIO_352227,
            new Manager(Audio351577_PlaylistManager.class, "Audio351577",
                    Audio351577_PlaylistManager::getCurrentPlaylist, Audio351577_PlaylistManager::setCurrentPlaylist, Audio351577_PlaylistManager::readStatus),
            new Manager(Audio351130_PlaylistManager.class, "Audio351130",
                    Audio351130_PlaylistManager::getCurrentPlaylist, Audio351130_PlaylistManager::setCurrentPlaylist, Audio351130_PlaylistManager::readStatus),
            new Manager(Audio352243_PlaylistManager.class, "Audio352243",
                    Audio352243_PlaylistManager::getCurrentPlaylist, Audio352243_PlaylistManager::setCurrentPlaylist, Audio352243_PlaylistManager::readStatus));

    private Intent intent(Manager manager, String action) {
        return new Intent("com.ixnerio.ellamai." + manager.name + ".PlaylistManager.action." + action).setClass(app, manager.type);
    }

    private void send(Manager manager, String action, Intent extras) {
        app.startService(intent(manager, action).putExtras(extras));
        host.run();
    }

    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            names.add(intent.getAction().replaceFirst(".*\\.", "") + (intent.hasExtra(EXTRA + "STATUS") ? ":" + intent.getStringExtra(EXTRA + "STATUS") : ""));
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    /**
     * Passes the four array ids plus a file name, and asks for a save, which is why a successful
     * EXPAND is followed by PLAYLIST_SAVED.
     */
    private Intent expandExtras(String filename) {
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio352227_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio352227_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio352227_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio352227_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A new playlist with only its folder set and no tracks, built fresh on every call.
     */
    private static Playlist skeletal() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.folder = "Audio352227/playlist_823037_702461_352227";
        return builder.build();
    }

    /**
     * Expands and saves, reloads from the saved file, and then reloads again with a max age the
     * file has already exceeded.
     */
    private void roundTrip(Manager manager) throws InterruptedException {
        String file = manager.name + "_playlist.json";
        manager.setCurrent.accept(skeletal());
        send(manager, "EXPAND", expandExtras(file));
        // The expand broadcast always arrives before the save broadcast.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));
        Playlist expanded = manager.current.get();
        assertEquals(List.of("Episode one", "Episode two", "Welcome"), titles(expanded));
        assertEquals("http://localhost:8642/episode2.ogg", expanded.getItem(1).uri);
        // Even after gaining tracks, the playlist still counts as the same playlist as a freshly
        // built skeletal one.
        assertTrue(expanded.isSamePlaylist(skeletal()));
        assertEquals("Audio352227/playlist_823037_702461_352227", expanded.folder);

        // Clearing the current playlist forces LOAD to rebuild it from the file alone.
        manager.setCurrent.accept(null);
        send(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        // A just-loaded playlist reports FRESH, not SAVED.
        assertEquals(PlaylistStatus.FRESH, manager.status.apply(app));
        assertTrue(manager.current.get().hasSameTracks(expanded));
        assertEquals(expanded.folder, manager.current.get().folder);

        // Sleeping 20 ms makes the file older than the 10 ms max age below, so the load is refused
        // as STALE.
        Thread.sleep(20);
        send(manager, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), broadcasts());
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    @Test
    public void expandSavesAndLoadsThroughEachManager() throws InterruptedException {
        for (Manager manager : MANAGERS)
            roundTrip(manager);
    }

    @Test
    public void loadReportsAMissingFileAnEmptyNameAndABrokenFile() throws Exception {
        send(AUDIO_352227, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
        send(AUDIO_352227, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));
        // An empty name yields a plain ERROR broadcast, whereas a missing file yields
        // PLAYLIST_NOT_LOADED.
        assertEquals(List.of("ERROR:ERROR_LOADING"), broadcasts());
        // Mode 0 is Context.MODE_PRIVATE; the file parses as JSON but holds only an empty items
        // list.
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"items\": []}".getBytes());
        }
        send(AUDIO_352227, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts());
    }

    @Test
    public void cancelDuringALoadEndsInCancelledLoading() {
        AUDIO_352227.setCurrent.accept(skeletal());
        // Saving first gives the LOAD below a real file to read; the following broadcasts() call
        // discards the save's broadcasts.
        send(AUDIO_352227, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json"));
        broadcasts();
        // Both starts are queued before host.run, so the CANCEL follows the LOAD and only
        // CANCELLED_LOADING is broadcast.
        app.startService(intent(AUDIO_352227, "LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
        app.startService(intent(AUDIO_352227, "CANCEL"));
        host.run();
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio352227_PlaylistManager.readStatus(app));
    }

    @Test
    public void aCancelBeforeAQueuedExpandEndsInCancelledExpandingAlone() {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(skeletal());
            // Neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED appears; the cancel error is the only
            // broadcast.
            app.startService(intent(manager, "EXPAND").putExtras(expandExtras("x.json")));
            app.startService(intent(manager, "CANCEL"));
            host.run();
            assertEquals(manager.name, List.of("ERROR:CANCELLED_EXPANDING"), broadcasts());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        }
    }

    @Test
    public void expandWithoutACurrentPlaylistOrItsArraysOrWithAnUnreachableFeedFails() {
        // With no current playlist, EXPAND fails even when given complete extras.
        AUDIO_352227.setCurrent.accept(null);
        send(AUDIO_352227, "EXPAND", expandExtras("x.json"));
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), broadcasts());

        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(skeletal());
            // Only the files array is given, with no titles, descriptions, types or file name.
            send(manager, "EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio352227_track_files));
            assertEquals(manager.name, List.of("ERROR:ERROR_EXPANDING"), broadcasts());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, manager.status.apply(app));
        }

        // With the server stopped, expansion fails and leaves the playlist without a first item.
        server.stop();
        AUDIO_352227.setCurrent.accept(skeletal());
        send(AUDIO_352227, "EXPAND", expandExtras("x.json"));
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), broadcasts());
        assertNull(AUDIO_352227.current.get().getItem(0));
    }
}
