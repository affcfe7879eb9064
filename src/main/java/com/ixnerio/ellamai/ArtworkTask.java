/*
 * Background task that reads title, artist, album and year from a track address and hands them to
 * the listener on the main thread. It shares readTags(), release() and report() with
 * AssetFetchTask, so both tasks report in the same way.
 */
package com.ixnerio.ellamai;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its address: an online file or a downloaded one.
 */
public class ArtworkTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTaskListener listener;

    public ArtworkTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A leading slash marks a local file path; anything else is opened as a network
            // address with no extra request headers.
            if (uris[0].startsWith("/"))
                retriever.setDataSource(uris[0]);
            else
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetFetchTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetFetchTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        AssetFetchTask.report(listener, info);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
