/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type, and copyTrack writes the file. A MediaStore row
 * flagged for that type is then inserted and its Uri set as the system default. Any exception on
 * this path, a null item included, becomes a BROADCAST_ERROR carrying the exception text, so each
 * intent gets exactly one broadcast back.
 */
package com.lorrerel.jimi_hendrix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound on a worker thread: copies it into
 * the public folder for that kind of sound, enters the copy in MediaStore and makes it the
 * default. Reports RINGTONE_SET, or ERROR with a message, through a local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.lorrerel.jimi_hendrix.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE, and copyTrack also sends any type it doesn't
        // know to the ringtones folder.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try
        {
            final File file = copyTrack(item, folder, type);

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension alone, so a name with no
            // known extension stores null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For each of the three known types exactly one flag is true. Any other type value
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the internal or external audio table according to where
            // the path lies.
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null)
            {
                throw new IOException("MediaStore refused " + file);
            }
            // Throws SecurityException when the app may not write system settings, and that ends
            // up in the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        }
        catch (final Exception e)
        {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_failed, e.toString()));
        }
        // Every category on an intent must appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies an asset (folder + "/" + url, or url without a folder) or a remote file into the
     * public folder for the sound type, under the name the url ends with. A failed copy is removed.
     */
    private File copyTrack(final AudioItem item, final String folder, final int type) throws IOException
    {
        final String directory;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked. If the folder can't be made, the FileOutputStream below
        // throws and the caller reports the error.
        dir.mkdirs();
        // The name is the url's last path segment, so a url ending in /tracks/song.mp3 gives
        // song.mp3. An existing file of that name is truncated and overwritten.
        final File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // Local items are opened from the app's assets, with the folder joined in front when
            // given. For example, folder "music" and url "a.mp3" open "music/a.mp3".
            if (item.isLocal())
            {
                in = getAssets().open(folder != null ? folder + "/" + item.url : item.url);
            }
            else
            {
                // getInputStream throws IOException on an HTTP error status, so a failed download
                // never creates the output file.
                connection = (HttpURLConnection)new URL(item.url).openConnection();
                in = connection.getInputStream();
            }
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            // Closing before clearing out means a failure in the final flush or close still counts
            // as a failure. Clearing out tells the finally block that the copy is complete.
            out.close();
            out = null;
            return file;
        }
        finally
        {
            // out is still open only when the copy failed part way.
            if (out != null)
            {
                try { out.close(); } catch (final IOException ignored) { }
                // Removes the partial file, including when the close after the loop threw, so no
                // truncated sound stays in the public folder.
                file.delete();
            }
            if (in != null)
            {
                try { in.close(); } catch (final IOException ignored) { }
            }
            if (connection != null)
            {
                // Runs after the stream is closed and releases the connection.
                connection.disconnect();
            }
        }
    }
}
