/*
 * Background task that opens a track packed in the app's assets through its AssetFileDescriptor,
 * reads four tags and reports them to a listener; ArtworkTask also uses its static helpers. Any
 * failure gives a null result, which report() turns into onTrackInfoUnavailable().
 */
package com.ixnerio.ellamai;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets.
 */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTaskListener listener;

    public AssetFetchTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Try-with-resources closes the descriptor however the read ends; only the first
        // descriptor passed is used.
        try (AssetFileDescriptor file = files[0]) {
            // The offset and length select this asset's bytes within the packed file the
            // descriptor points into.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Tags the file lacks come back from extractMetadata() as null and are passed to TrackInfo
        // as they are.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        // Release errors are only logged, so they never replace the result being returned from the
        // try block.
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    static void report(TrackInfoTaskListener listener, TrackInfo info) {
        if (info != null)
            listener.onTrackInfoReady(info);
        else
            listener.onTrackInfoUnavailable();
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        report(listener, info);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
