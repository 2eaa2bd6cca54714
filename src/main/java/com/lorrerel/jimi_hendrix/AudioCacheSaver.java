/*
 * Saves the in-memory cache map back to its file from a foreground IntentService, so the write can
 * run while the app is in the background. Each intent names one map registered with
 * AudioCacheService. The outcome is reported through a local broadcast. createNotification
 * supplies the foreground notification for both this service and AudioCacheUpdater.
 */
package com.lorrerel.jimi_hendrix;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the private file of that
 * name and reports SAVED or ERROR with FILENAME. Started with startForegroundService, so it goes
 * into the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String EXTRA_FILENAME = "com.lorrerel.jimi_hendrix.extra.FILENAME";

    public static final String BROADCAST_SAVED = "com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.lorrerel.jimi_hendrix.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Entering the foreground here, before super queues the intent, meets
        // startForegroundService's requirement that startForeground be called promptly. The
        // notification id is a resource id, so it stays distinct from AudioCacheUpdater's.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this, R.string.cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If nothing is registered under the name, the file is left untouched and ERROR is sent.
        String result = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                result = BROADCAST_ERROR;
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        // IntentService stops itself once its queue is empty; stopForeground(true) then also
        // removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A small notification on the "audio_cache" channel, which is created here when
     * AudioCacheService has not created it yet. Shared with AudioCacheUpdater.
     */
    static Notification createNotification(Context context, int titleId)
    {
        // Notification channels exist only from Android O onward, so older versions skip this
        // step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it does not exist yet, so a later call never
            // replaces settings the user has changed.
            if (manager.getNotificationChannel("audio_cache") == null)
            {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }

        // On versions before O, NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
