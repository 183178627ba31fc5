/*
 * Reads the user's PlayerType from the default shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings.
 */
final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws if the stored name matches no PlayerType.
        return PlayerType.valueOf(value);
    }
}
