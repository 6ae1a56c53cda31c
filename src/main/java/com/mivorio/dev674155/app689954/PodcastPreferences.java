/*
 * Reads the player type from the default shared preferences by its stored enum name; valueOf
 * throws IllegalArgumentException when the stored string names no PlayerType constant.
 */
package com.mivorio.dev674155.app689954;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
