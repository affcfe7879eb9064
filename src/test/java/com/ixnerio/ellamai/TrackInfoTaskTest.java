/*
 * Runs the app's background tasks for stream statistics, track tags and artwork under TestHost,
 * and checks what each reports to its listener. Both listeners append to the shared results list,
 * either a result object or a marker string such as "unavailable" or "cancelled". Each helper
 * starts a task and lets runUntil poll until something arrives. Live stream numbers come from
 * StubServer on its default port, and tags from Robolectric's metadata shadow seeded with the
 * expected values.
 */
package com.ixnerio.ellamai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private Application app;
    private TestHost host;
    /**
     * Shared by both listeners and by every task in a test; metadataOf leaves its result in place
     * while tagsOf takes it out, so a second metadataOf call needs a clear first.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new TestHost(app);
    }

    private final StreamMetadataTaskListener metadataListener = new StreamMetadataTaskListener() {
        @Override
        public void onTrackInfoReady(StreamMetadata streamMetadata) {
            results.add(streamMetadata);
        }

        @Override
        public void onCancelled() {
            results.add("cancelled");
        }
    };

    private final TrackInfoTaskListener tagListener = new TrackInfoTaskListener() {
        @Override
        public void onTrackInfoReady(TrackInfo trackInfo) {
            results.add(trackInfo);
        }

        @Override
        public void onTrackInfoUnavailable() {
            results.add("unavailable");
        }

        @Override
        public void onCancelled() {
            results.add("cancelled");
        }
    };

    private Object metadataOf(String stream) {
        new StreamMetadataTask(metadataListener).execute(stream);
        // The task works on a background thread and reports on the main thread, which runUntil
        // keeps idling until a result appears.
        host.runUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void theStatsPageOfALiveStreamGivesItsNumbersAndTitle() throws Exception {
        StubServer server = StubServer.start(StubServer.DEFAULT_PORT);
        // Reading one byte makes sure the server has already counted this connection, so the stats
        // page shows one current, peak and unique listener; the stream stays open until the try
        // block ends.
        try (InputStream listener = new URL("http://localhost:8642/live").openStream()) {
            listener.read();
            StreamMetadata metadata = (StreamMetadata) metadataOf("http://localhost:8642/live");
            assertEquals(1, metadata.currentListeners);
            // The stub's stats page always writes 1 in this field.
            assertEquals(1, metadata.onlineStatus);
            assertEquals(1, metadata.peakListeners);
            assertEquals(StubServer.MAX_LISTENERS, metadata.maxListeners);
            assertEquals(1, metadata.uniqueListeners);
            assertEquals(StubServer.BITRATE_KBPS, metadata.bitrate);
            assertEquals("Live radio", metadata.getDescription());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPageThatIsNotAStatsPageOrNoServerGivesEmpty() throws IOException {
        // Port 0 lets the system pick a free port; this server answers every path with a page that
        // holds no stats.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "<html><body>Not here</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            // assertSame: an unusable page gives the one shared empty instance, not a new empty
            // object.
            assertSame(StreamMetadata.empty(), metadataOf("http://localhost:" + other.getAddress().getPort() + "/stream"));
        } finally {
            other.stop(0);
        }
        // metadataOf only reads results.get(0), so the first answer must be cleared; with no
        // server on 8642 the connection fails, which also gives empty.
        results.clear();
        assertSame(StreamMetadata.empty(), metadataOf("http://localhost:8642/live"));
    }

    private Object tagsOf(String asset) throws IOException {
        new AssetFetchTask(tagListener).execute(app.getAssets().openFd(asset));
        host.runUntil(() -> !results.isEmpty());
        return results.remove(0);
    }

    @Test
    public void aTaggedAssetGivesItsTagsAndAnUnreadableOneIsUnavailable() throws IOException {
        String morning = "Audio351577/playlist_823037_702461_351577/morning.ogg";
        // The shadow stands in for the decoder, so it is given the tags the file holds.
        DataSource source = TestHost.asset(app, morning);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ellamai Voices");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Greetings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        TrackInfo info = (TrackInfo) tagsOf(morning);
        assertEquals("Morning", info.getTitle());
        assertEquals("Ellamai Voices", info.getArtist());
        assertEquals("Greetings", info.getAlbum());
        assertEquals("2026", info.getYear());

        String evening = "Audio351577/playlist_823037_702461_351577/evening.ogg";
        // Registering an exception for this asset makes the retriever throw, which the task
        // reports as unavailable instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(TestHost.asset(app, evening), new IllegalArgumentException("not audio"));
        assertEquals("unavailable", tagsOf(evening));
    }

    @Test
    public void aCancelledTaskReportsCancelledAndNoResult() {
        ArtworkTask task = new ArtworkTask(tagListener);
        // Cancelled before execute, so the listener hears only onCancelled, never a result, and
        // the task still ends as FINISHED.
        task.cancel(true);
        task.execute("http://localhost:8642/episode1.ogg");
        host.runUntil(() -> !results.isEmpty());
        assertEquals(List.of("cancelled"), results);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
