package com.music.diljitdosanjhsongs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player preferences shared by the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * Returns the stored player type, {@link PlayerType#STREAM} when none or an unknown one is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.music.diljitdosanjhsongs.PodcastPreferences", Context.MODE_PRIVATE);
        String name = prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
