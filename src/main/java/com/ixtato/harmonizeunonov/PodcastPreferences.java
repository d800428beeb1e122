/*
 * Reads the stored player type from private preferences, and uses STREAM when none is saved.
 */
package com.ixtato.harmonizeunonov;

import android.content.Context;

/**
 * The player settings kept in the app's preferences.
 */
public class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.ixtato.harmonizeunonov.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        return PlayerType.valueOf(name);
    }
}
