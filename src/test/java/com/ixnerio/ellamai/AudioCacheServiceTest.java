/*
 * Drives AudioCacheService through started intents against the stub server and checks its status
 * map, files and broadcasts. Each request is followed by a TestHost run, so the service has
 * finished before the asserts, and the service instance taken in setUp is inspected directly.
 * broadcasts turns the service's own broadcasts into short names in order, and last finds the
 * newest of one action, so tests clear the recorded broadcasts when only a later step matters.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The port must match StubServer.DEFAULT_PORT, which setUp starts.
     */
    private static final String EPISODE = "http://localhost:8642/episode1.ogg";
    private Application app;
    private TestHost host;
    private StubServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new TestHost(app);
        server = StubServer.start(StubServer.DEFAULT_PORT);
        cache = host.service(AudioCacheService.class.getName());
    }

    @After
    public void tearDown() {
        // Stopping frees the port for the next test's server.
        server.stop();
    }

    private void start(String action, String extra, String value) {
        app.startService(new Intent(action).setClass(app, AudioCacheService.class).putExtra(extra, value));
        host.run();
    }

    /**
     * The cache service's own broadcasts, as ACTION or STATUS_CHANGE:STATE.
     */
    private List<String> broadcasts() {
        // Filters by the service's broadcast prefix, keeps only the part after the last dot and
        // adds the status extra when present, in the order sent; other broadcasts are left out.
        List<String> own = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().startsWith("com.ixnerio.ellamai.AudioCache.broadcast."))
                own.add(intent.getAction().replaceFirst(".*\\.", "") + (intent.hasExtra(AudioCacheService.EXTRA_STATUS) ? ":" + intent.getStringExtra(AudioCacheService.EXTRA_STATUS) : ""));
        return own;
    }

    /**
     * Returns the newest match, or null when none was sent.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(action))
                found = intent;
        return found;
    }

    @Test
    public void downloadStoresTheFileAndASecondRequestFindsItInTheCache() {
        start(AudioCacheService.ACTION_DOWNLOAD, "com.ixnerio.ellamai.extra.FROM_URI", EPISODE);
        assertTrue(cache.isDownloaded(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        // The stored file must have the served file's exact length.
        assertEquals(new File("stubs/server/files/episode1.ogg").length(), file.length());
        assertEquals(EPISODE, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra("com.ixnerio.ellamai.extra.FROM_URI"));
        assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), broadcasts());
        // Clearing makes the lookups below see only the second request's broadcasts.
        shadowOf(app).clearBroadcastIntents();

        start(AudioCacheService.ACTION_DOWNLOAD, "com.ixnerio.ellamai.extra.FROM_URI", EPISODE);
        // A second request for a stored file skips the download and answers with the file path;
        // the status then reads READY, not DOWNLOADED.
        assertEquals(file.getPath(), last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra("com.ixnerio.ellamai.extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(EPISODE));
    }

    @Test
    public void aResponseOfARefusedTypeEndsInError() {
        // The stub serves this page as text/html, a type the service refuses.
        String page = "http://localhost:8642/7.html";
        start(AudioCacheService.ACTION_DOWNLOAD, "com.ixnerio.ellamai.extra.FROM_URI", page);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertFalse(cache.isDownloaded(page));
        // The error names the refused type, and no partial file may stay behind.
        assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        start(AudioCacheService.ACTION_DOWNLOAD, "com.ixnerio.ellamai.extra.FROM_URI", EPISODE);
        File file = new File(cache.getFilePath(EPISODE));
        assertTrue(file.exists());
        start(AudioCacheService.ACTION_DELETE, "com.ixnerio.ellamai.extra.FROM_URI", EPISODE);
        // Deletion is not done after one run, so the test waits for the DELETED broadcast.
        host.runUntil(() -> last(AudioCacheService.BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(EPISODE));
        // A deleted item reports READY.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(EPISODE));
    }

    @Test
    public void aSavedCacheLoadsBackFromItsFile() {
        start(AudioCacheService.ACTION_DOWNLOAD, "com.ixnerio.ellamai.extra.FROM_URI", EPISODE);
        String path = cache.getFilePath(EPISODE);
        // Both an empty name here and a null one at load use the default cache file.
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "");
        assertEquals("com.ixnerio.ellamai_cache.dat", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Changing only the in-memory flag shows that the load, not leftover state, restores it.
        cache.setDownloaded(EPISODE, false);

        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, null);
        assertEquals("com.ixnerio.ellamai_cache.dat", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(cache.isDownloaded(EPISODE));
        assertEquals(path, cache.getFilePath(EPISODE));
        // The loaded map reports its status changes too.
        cache.setStatus(EPISODE, CacheItem.CacheState.PLAYING);
        assertEquals("STATUS_CHANGE:PLAYING", broadcasts().get(broadcasts().size() - 1));
    }

    @Test
    public void switchingCachesSavesTheLoadedOneBeforeLoadingTheNext() {
        // second.dat is saved while the map is still empty, so it holds no episode.
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "second.dat");
        cache.setStatus(EPISODE, CacheItem.CacheState.QUEUED);
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "first.dat");
        // first.dat holds the episode as QUEUED; the STOPPED set below exists only in memory.
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "first.dat");
        assertTrue(cache.hasItem(EPISODE));
        cache.setStatus(EPISODE, CacheItem.CacheState.STOPPED);
        shadowOf(app).clearBroadcastIntents();

        // Switching must save the loaded first.dat before reading second.dat, in that order, which
        // the broadcasts and the STOPPED status seen on switching back prove.
        cache.switchCache("second.dat");
        host.run();
        assertEquals(List.of("SAVED", "LOADED"), broadcasts());
        assertEquals("first.dat", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertFalse(cache.hasItem(EPISODE));

        cache.switchCache("first.dat");
        host.run();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(EPISODE));
    }

    @Test
    public void aCacheFileNotWrittenYetIsAnEmptyCacheAndAnUnreadableOneAnError() throws Exception {
        // Switching to a name never written gives an empty map, and switching away writes it,
        // which is why the file exists afterwards.
        cache.switchCache("Audio352227_cache.dat");
        host.run();
        cache.setStatus(EPISODE, CacheItem.CacheState.STOPPED);
        cache.switchCache("Audio351577_cache.dat");
        host.run();
        assertTrue(app.getFileStreamPath("Audio352227_cache.dat").exists());
        assertFalse(cache.hasItem(EPISODE));
        cache.switchCache("Audio352227_cache.dat");
        host.run();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(EPISODE));
        assertTrue(app.getFileStreamPath("Audio351577_cache.dat").exists());

        // A file that is not a cache makes the load broadcast only ERROR, with no LOADED.
        java.nio.file.Files.writeString(app.getFileStreamPath("broken.dat").toPath(), "not a cache");
        shadowOf(app).clearBroadcastIntents();
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "broken.dat");
        assertEquals(List.of("ERROR"), broadcasts());
    }

    @Test
    public void anEmptyUriDoesNothing() {
        // An empty uri is ignored by both actions, without any broadcast or map entry.
        start(AudioCacheService.ACTION_DOWNLOAD, "com.ixnerio.ellamai.extra.FROM_URI", "");
        start(AudioCacheService.ACTION_DELETE, "com.ixnerio.ellamai.extra.FROM_URI", "");
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(cache.hasItem(""));
    }
}
