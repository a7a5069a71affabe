package com.mivorio.dev658544.app673735;

import android.content.Context;

/** The player settings the screens read. No setting is stored, so the player type is always STREAM. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
