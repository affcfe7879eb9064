/*
 * Fixed answers to the cache switches, returned from static methods, so callers read each setting
 * through the same call whatever it returns.
 */
package com.ixnerio.ellamai;

/**
 * The app's audio cache settings: tracks may be downloaded and are kept once downloaded; queued
 * downloads are not prefetched in the background.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isKeepCached() {
        return true;
    }

    public static boolean isPrefetchQueued() {
        return false;
    }
}
