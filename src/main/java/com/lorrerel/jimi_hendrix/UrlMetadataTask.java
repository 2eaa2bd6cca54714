/*
 * Turns a stream address into listener figures and a title. doInBackground builds the status
 * address from the stream's scheme, host and port and reads the whole page; parse takes the page's
 * first body and splits it into six integers and a title for a StreamInfo. An I/O error, or a body
 * that doesn't split that way, gives null, and onPostExecute hands the result to the receiver
 * given to the constructor.
 */
package com.lorrerel.jimi_hendrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executed with a live stream's URL: reads the SHOUTcast status page /7.html of that stream's
 * server and reports its StreamInfo, or (null, null) when the page has no status line or the
 * server can't be reached.
 */
public class UrlMetadataTask extends TrackInfoLoader<String, StreamInfo>
{
    /**
     * Reluctant and DOTALL, so the body may span lines and the match ends at the first closing
     * tag; only the page's first body is used.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public UrlMetadataTask(final TrackInfoReceiver receiver)
    {
        super(receiver);
    }

    @Override
    protected StreamInfo doInBackground(final String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            final URL stream = new URL(urls[0]);
            final URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection)status.openConnection();
            // SHOUTcast answers /7.html only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // An HTTP error status makes getInputStream throw an IOException, so such a reply ends
            // in null, as a timeout does.
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        }
        catch (IOException ex)
        {
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * The body holds "current,status,peak,max,unique,bitrate,title"; the title is everything
     * after the sixth comma. Null when the body has no such line.
     */
    private static StreamInfo parse(final String page)
    {
        final Matcher matcher = BODY.matcher(page);
        if (!matcher.find())
        {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,100,4,128,A, B" gives six numbers
        // and "A, B". A body with only six fields is refused.
        final String[] fields = matcher.group(1).trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            // Each of the first six fields must be a whole number once trimmed; an empty or
            // non-numeric field throws and gives null. The title may be empty.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                                  Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                                  Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                                  fields[6].trim());
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final StreamInfo streamInfo)
    {
        // The first argument is always null from this task; only the StreamInfo, which may be
        // null, carries data.
        receiver.onDataReceived(null, streamInfo);
    }
}
