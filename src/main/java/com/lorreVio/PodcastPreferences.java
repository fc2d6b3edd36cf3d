package com.lorreVio;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback settings, kept in the default shared preferences. */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type; streaming when none, or an unknown one, is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name))
                return type;
        }
        return PlayerType.STREAM;
    }
}
