/*
 * Pure arithmetic on whole seconds; it keeps no state.
 */
package com.ixnerio.ellamai;

import java.util.Locale;

/**
 * Formats a playback time for the player's time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds to "m:ss", or "h:mm:ss" from one hour on: 0 gives "0:00", 61000 "1:01" and
     * 3661000 "1:01:01". A negative time counts as 0.
     */
    public static String format(int millis) {
        // Integer division drops the fraction, so 1999 gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // Hours have no upper bound: 36000000 gives "10:00:00".
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        // Locale.US keeps the digits ASCII on any device.
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
