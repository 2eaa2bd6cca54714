/*
 * Maps a screen index to the name it is shared under, read from a string array resource.
 */
package com.lorrerel.jimi_hendrix;

import android.content.Context;

/**
 * The names screens are shared under, one per entry of activity_000_classes.
 */
final class StreamNames
{
    private StreamNames()
    {
    }

    /**
     * -1 (a screen not in the list) gives the app's name.
     */
    static String get(final Context context, final int activityIndex)
    {
        if (activityIndex < 0)
        {
            return context.getString(R.string.app_name);
        }
        // Any index from 0 up must be below the array's length, or this throws
        // ArrayIndexOutOfBoundsException. Every negative index returns the app's name, not just
        // -1.
        return context.getResources().getStringArray(R.array.activity_000_stream_names)[activityIndex];
    }
}
