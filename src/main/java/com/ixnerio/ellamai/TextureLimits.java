/*
 * Keeps the limits in static fields that any class of the package may read or write; no instance
 * is ever made.
 */
package com.ixnerio.ellamai;

/**
 * The largest bitmap size the GPU accepts, as read by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 0 until then.
 */
public final class TextureLimits {
    static int maxWidth;
    static int maxHeight;

    private TextureLimits() {
    }
}
