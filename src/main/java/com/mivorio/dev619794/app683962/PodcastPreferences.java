/*
 * Reads the player type stored by name in the app's private preferences file, under the
 * PLAYER_TYPE key.
 */
package com.mivorio.dev619794.app683962;

import android.content.Context;

final class PodcastPreferences {

    static final String PREFERENCES = "com.mivorio.dev619794.app683962.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        // A stored name must match a PlayerType constant exactly, or valueOf throws
        // IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
