/*
 * Holds one self-rescheduling Runnable on a Handler bound to the main looper, so the action always
 * runs on the main thread whichever thread posts it.
 */
package com.lorrerel.jimi_hendrix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis on the main thread while running is set, so the elapsed time
 * blinks while playback is paused. The owner posts runnable and sets running to start it, and
 * removes runnable and clears running to stop it.
 */
final class StatusBlinker
{
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long delayMillis = 500L;

    StatusBlinker(final Runnable action)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                // running is checked after the action runs. Clearing it without removing runnable
                // therefore still lets one queued tick run, and delayMillis is read again on every
                // tick.
                if (running)
                {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
