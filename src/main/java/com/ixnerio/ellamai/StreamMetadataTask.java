/*
 * Runs one stats lookup off the main thread: doInBackground fetches and parses the page, and the
 * listener then hears either the result, which is the empty instance on failure, or the
 * cancellation.
 */
package com.ixnerio.ellamai;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks the server of a live stream for its stats page, 7.html at the stream's host and port.
 */
public class StreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {
    private static final int TIMEOUT_MILLIS = 5000;
    private final StreamMetadataTaskListener listener;

    public StreamMetadataTask(StreamMetadataTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Both waits are capped at five seconds, so a silent server cannot hold the task.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Stream servers answer a browser with the page and a player with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reading stops on cancel or once 64 KiB are held; the size is checked before each
                // read, so up to 1023 more bytes may arrive.
                for (int n; !isCancelled() && bytes.size() < 65536 && (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                return StreamMetadata.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a malformed uri, gives the empty instance, so onPostExecute
            // always has a value.
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // AsyncTask runs this on the main thread, and not at all once the task is cancelled;
        // onCancelled runs instead.
        listener.onTrackInfoReady(metadata);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
