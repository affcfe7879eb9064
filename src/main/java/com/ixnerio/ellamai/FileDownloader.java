/*
 * Runs download intents one after another on the IntentService worker thread and streams each
 * response body into its target file. Each stage is announced with a broadcast whose action is the
 * prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. Cancelling works through two volatile
 * fields: the worker records which uri it is fetching, and onStartCommand, which sees each intent
 * as it arrives, raises the flag that the copy loop polls.
 */
package com.ixnerio.ellamai;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through broadcasts. A CANCEL
 * intent for the uri being downloaded stops it, since onStartCommand runs on the main thread.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.ixnerio.ellamai.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.ixnerio.ellamai.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.ixnerio.ellamai.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ixnerio.ellamai.extra.TO_PATH";

    /**
     * The uri the worker is fetching now, null between downloads; written by the worker and read
     * on the main thread.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a uri that is queued but not yet downloading is ignored here.
            if (uri != null && uri.equals(downloadingUri))
                cancelled = true;
        }
        // Cancel intents are still queued, which is why onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ixnerio.ellamai.extra.UNACCEPTABLE_MIME_TYPES");
        downloadingUri = uri;
        // Clears a cancel left over from the previous download.
        cancelled = false;
        Intent result = broadcast("DOWNLOADING", uri);
        result.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(result);
        File file = new File(path);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.ixnerio.ellamai.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                String type = connection.getContentType();
                // Keeps only the media type: "audio/mpeg; charset=x" becomes "audio/mpeg", and a
                // missing header becomes an empty string.
                String mime = type == null ? "" : type.split(";")[0].trim();
                if (unacceptable != null && unacceptable.contains(mime))
                    throw new IOException("Unacceptable content type " + mime + " for " + uri);
                // The path must name a parent directory, or getParentFile gives null here.
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Stops after the current chunk once cancelled is raised; read returns -1 at
                    // the end of the stream.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // Checked after the connection is closed, so a cancelled download leaves no partial
            // file and sends no DOWNLOADED.
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", uri));
                return;
            }
            result = broadcast("DOWNLOADED", uri);
            result.putExtra(EXTRA_TO_PATH, path);
            result.putExtra("com.ixnerio.ellamai.extra.AUTOPLAY", intent.getBooleanExtra("com.ixnerio.ellamai.extra.AUTOPLAY", false));
            sendBroadcast(result);
        } catch (IOException e) {
            // Any failure, including a non-200 status or a refused media type, removes the partly
            // written file before reporting.
            file.delete();
            result = broadcast("ERROR", uri);
            result.putExtra("com.ixnerio.ellamai.extra.ERROR_MESSAGE", e.getMessage());
            sendBroadcast(result);
        } finally {
            // Cleared on every exit, so a later cancel for this uri has no effect.
            downloadingUri = null;
        }
    }

    private static Intent broadcast(String name, String uri) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        return intent;
    }
}
