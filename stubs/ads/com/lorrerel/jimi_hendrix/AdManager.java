/*
 * Stand-in for the ad network's SDK, which can't be had here. It loads and shows no ad; the
 * screen's calls run through it unchanged.
 */
package com.lorrerel.jimi_hendrix;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Would fill the layout with an ad; shows none.
     */
    static void loadAd(final Activity activity, final LinearLayout adLayout)
    {
    }

    static void resume()
    {
    }
}
