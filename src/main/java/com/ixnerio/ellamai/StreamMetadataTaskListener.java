/*
 * Gets, on the main thread, either a stream lookup's stats or word that it was cancelled.
 */
package com.ixnerio.ellamai;

public interface StreamMetadataTaskListener {
    void onTrackInfoReady(StreamMetadata streamMetadata);

    void onCancelled();
}
