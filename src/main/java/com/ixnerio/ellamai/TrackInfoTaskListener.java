/*
 * Gets a tag lookup's outcome: the tags, word that none could be read, or a cancel.
 */
package com.ixnerio.ellamai;

public interface TrackInfoTaskListener {
    void onTrackInfoReady(TrackInfo trackInfo);

    void onTrackInfoUnavailable();

    void onCancelled();
}
