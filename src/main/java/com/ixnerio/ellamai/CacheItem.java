/*
 * Mutable record of a track's cache file path, download flag, progress and CacheState;
 * AudioCacheMap's setters write it and its JSON saves it field by field.
 */
package com.ixnerio.ellamai;

/**
 * The cache entry of one track uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public boolean downloaded;
    public int progress;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
