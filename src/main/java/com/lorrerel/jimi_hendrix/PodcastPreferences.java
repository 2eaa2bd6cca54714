/*
 * Reads the chosen player type from the app's default shared preferences under the PLAYER_TYPE
 * key.
 */
package com.lorrerel.jimi_hendrix;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(final Context context)
    {
        // valueOf needs the stored string to match a PlayerType constant name exactly, and any
        // other string throws IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                                   .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
