/*
 * IntentService worker: intents are handled in arrival order on one background thread, so
 * downloads never overlap. A download broadcasts DOWNLOADING, connects, checks the status and MIME
 * type, copies the body in 8 KB chunks while throttling PROGRESS, then ends with DOWNLOADED,
 * CANCELLED or ERROR. A request cancelled while still queued only broadcasts CANCELLED.
 * cancelledUris is the only state shared between onStartCommand on the main thread and
 * onHandleIntent on the worker.
 */
package com.lorrerel.jimi_hendrix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras
 * back. The CANCEL action (FROM_URI) is handled in onStartCommand, on the main thread, so it
 * reaches a download that is running or still queued.
 */
public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.lorrerel.jimi_hendrix.FileDownloader.action.CANCEL";

    /**
     * Every result broadcast carries all extras of the request, so receivers can tell downloads
     * apart by FROM_URI or TO_PATH.
     */
    public static final String EXTRA_FROM_URI = "com.lorrerel.jimi_hendrix.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorrerel.jimi_hendrix.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.lorrerel.jimi_hendrix.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorrerel.jimi_hendrix.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.lorrerel.jimi_hendrix.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.lorrerel.jimi_hendrix.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorrerel.jimi_hendrix.extra.ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.lorrerel.jimi_hendrix.FileDownloader.broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Progress is reported at most once in this many milliseconds. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs whose downloads are cancelled, added on the main thread and read by the worker. A URI
     * is removed when its CANCEL intent reaches the worker, after every download queued before it.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so the mark reaches a download the
        // worker is already running; a null intent is passed on unchanged.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null)
            {
                cancelledUris.add(fromUri);
            }
        }
        // The cancel is queued too, and clears the mark once the worker reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            if (fromUri != null)
            {
                cancelledUris.remove(fromUri);
            }
            return;
        }

        // A request cancelled while it waited in the queue ends here and never connects or touches
        // the file.
        if (cancelledUris.contains(fromUri))
        {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Sent before connecting, so a request that fails to connect still produces DOWNLOADING
        // followed by ERROR.
        broadcast(BROADCAST_DOWNLOADING, intent);

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // 15 s to connect and 30 s per read; a timeout surfaces as an IOException and ends in
            // ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int responseCode = connection.getResponseCode();
            // Only 200 is accepted; any other code, such as 206 or 304, ends with ERROR before a
            // file is created.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, getString(R.string.cache_download_http_error, responseCode, fromUri));
                return;
            }

            String contentType = connection.getContentType();
            // Parameters and case are dropped: "Audio/MPEG; charset=x" becomes "audio/mpeg". A
            // missing Content-Type gives "".
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Entries must be lowercase to match, since mimeType always is.
            if (unacceptable != null && unacceptable.contains(mimeType))
            {
                broadcastError(intent, getString(R.string.cache_download_unacceptable_type, mimeType, fromUri));
                return;
            }

            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long count = 0;
            // Starting at 0 makes the first chunk always report, since now minus 0 far exceeds the
            // interval.
            long lastProgressTime = 0;
            boolean cancelled = false;
            File folder = file.getParentFile();
            if (folder != null)
            {
                // The mkdirs result is not checked; a folder that can't be made shows up as an
                // IOException from FileOutputStream.
                folder.mkdirs();
            }
            // FileOutputStream truncates an existing file at TO_PATH, so every download starts
            // from zero bytes.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    // Checked once per chunk, so a cancel stops the copy after at most one more
                    // read, which can wait up to the read timeout.
                    if (cancelledUris.contains(fromUri))
                    {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    count += n;

                    long now = System.currentTimeMillis();
                    // Example: chunks arriving 0, 100, 260 and 300 ms after the first report are
                    // reported at 0 and 260 only.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgressTime = now;
                        broadcastProgress(intent, count, total);
                    }
                }
            }

            // Both streams are closed by this point, so the partial file is deleted only after it
            // has been released.
            if (cancelled)
            {
                file.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // A final report with the full count, since the last chunk may have fallen inside an
            // interval and gone unreported.
            broadcastProgress(intent, count, total);
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
        catch (IOException e)
        {
            // Any IOException, including timeouts and write failures, removes the partial file;
            // the message includes e.toString().
            file.delete();
            broadcastError(intent, getString(R.string.cache_download_failed, fromUri, String.valueOf(e)));
        }
        finally
        {
            // Runs on every return above, so the connection is released after errors and cancels
            // too.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long count, long total)
    {
        Intent intent = new Intent(BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, count);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent, request);
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent, request);
    }

    private void broadcast(String action, Intent request)
    {
        send(new Intent(action), request);
    }

    /** Adds the request's extras and the default category, then sends it. */
    private void send(Intent intent, Intent request)
    {
        // LocalBroadcastManager only delivers an intent whose every category is in the receiver's
        // IntentFilter, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all request extras, including FROM_URI and TO_PATH, onto the result broadcast.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
