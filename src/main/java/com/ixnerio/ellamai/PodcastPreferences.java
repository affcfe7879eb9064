/*
 * Reads which player to use from a private preferences file; a missing value means the stream
 * player.
 */
package com.ixnerio.ellamai;

import android.content.Context;

/**
 * The player preferences of the app, kept in shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.ixnerio.ellamai.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
