/*
 * Contract that AudioCacheMap implements: setters keyed by track uri create or update an entry,
 * getters read it back, and createFilePath() picks where a download goes.
 */
package com.ixnerio.ellamai;

/**
 * The audio cache: for each track uri, the local file it is downloaded to and its state.
 */
public interface CacheStore {

    interface CacheListener {
        /**
         * AudioCacheMap calls this with the track uri as the first argument, and only when a
         * status is set.
         */
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    String createFilePath(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);

    CacheItem getItem(String uri);
}
