/*
 * Stand-in for the radio station's SHOUTcast server, so that the app's remote tracks can be
 * reached on this machine. It is not the station: it streams a placeholder tone.
 *
 * Start:  java stubs/station/Station.java [port] [maxListeners]   (port 8000, 32 listeners by default)
 *
 *   /listen.pls     a .pls listing this server's own /stream
 *   /stream         stream.wav of this folder, its samples looped at their real rate; each
 *                   connection counts as a listener while it lasts (503 when the limit is reached)
 *   /7.html         the SHOUTcast status line current,status,peak,max,unique,bitrate,title
 *   /files/<name>   a file of this folder (the app's `url` tracks)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Station
{
    private final Path folder;
    private final int port;
    private final int maxListeners;
    private final String title;
    /** The looped file up to its samples, sizes set to "unknown" as for an endless stream. */
    private final byte[] header;
    private final byte[] samples;
    private final int byteRate;

    private int currentListeners;
    private int peakListeners;
    /** Connected listeners per client address; its size is the unique listener count. */
    private final Map<InetAddress, Integer> listenersByAddress = new HashMap<>();

    public static void main(final String[] args) throws Exception
    {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        final int maxListeners = args.length > 1 ? Integer.parseInt(args[1]) : 32;
        // The folder of this source file (run as `java Station.java`) or of its compiled class.
        Path folder = Paths.get(Station.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (!Files.isDirectory(folder))
        {
            folder = folder.getParent();
        }
        new Station(folder, port, maxListeners).start();
    }

    Station(final Path folder, final int port, final int maxListeners) throws IOException
    {
        this.folder = folder.toAbsolutePath().normalize();
        this.port = port;
        this.maxListeners = maxListeners;
        final Path loop = this.folder.resolve("stream.wav");
        this.title = "Station stand-in, playing " + loop.getFileName();

        // RIFF chunks: "fmt " gives the byte rate, "data" the samples.
        final byte[] wav = Files.readAllBytes(loop);
        final ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = -1;
        int dataStart = -1;
        int dataSize = 0;
        int offset = 12;
        while (offset + 8 <= wav.length && dataStart < 0)
        {
            final String id = new String(wav, offset, 4, StandardCharsets.US_ASCII);
            final int size = buffer.getInt(offset + 4);
            if (id.equals("fmt "))
            {
                rate = buffer.getInt(offset + 16);
            }
            else if (id.equals("data"))
            {
                dataStart = offset + 8;
                dataSize = Math.min(size, wav.length - dataStart);
            }
            offset += 8 + size + (size & 1);
        }
        if (rate <= 0 || dataStart < 0 || dataSize <= 0)
        {
            throw new IOException(loop + " is not a PCM WAV file");
        }
        this.byteRate = rate;
        this.header = Arrays.copyOf(wav, dataStart);
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(dataStart - 4, -1);
        this.samples = Arrays.copyOfRange(wav, dataStart, dataStart + dataSize);
    }

    void start() throws IOException
    {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/listen.pls", this::playlist);
        server.createContext("/stream", this::stream);
        server.createContext("/7.html", this::status);
        server.createContext("/files/", this::file);
        // Each listener holds a thread while connected.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Station stand-in on http://localhost:" + port + "/ serving " + folder
                           + ", " + bitrate() + " kbit/s, at most " + maxListeners + " listeners");
    }

    private int bitrate()
    {
        return byteRate * 8 / 1000;
    }

    private void playlist(final HttpExchange exchange) throws IOException
    {
        send(exchange, 200, "audio/x-scpls",
             "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + port + "/stream\nTitle1=" + title
             + "\nLength1=-1\nVersion=2\n");
    }

    private void status(final HttpExchange exchange) throws IOException
    {
        final String line;
        // The status field is always 1 here, whereas a SHOUTcast server reports 0 while no source
        // is connected.
        synchronized (this)
        {
            // Status 1: the source (the looped file) is loaded and the server is answering.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                   + listenersByAddress.size() + "," + bitrate() + "," + title;
        }
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    private void stream(final HttpExchange exchange) throws IOException
    {
        final InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this)
        {
            if (currentListeners >= maxListeners)
            {
                send(exchange, 503, "text/plain", "Server full\n");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try
        {
            // This streams WAV with only an icy-name header. A SHOUTcast server sends MP3 or AAC
            // and, for clients asking with Icy-MetaData, an icy-metaint header with title metadata
            // inside the stream; this never sends those.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", title);
            exchange.sendResponseHeaders(200, 0);
            final OutputStream out = exchange.getResponseBody();
            out.write(header);
            // A tenth of a second of samples every tenth of a second, until the listener leaves.
            final int chunk = Math.max(1, byteRate / 10);
            int position = 0;
            while (true)
            {
                final int n = Math.min(chunk, samples.length - position);
                out.write(samples, position, n);
                out.flush();
                position = (position + n) % samples.length;
                Thread.sleep(100L * n / chunk);
            }
        }
        catch (IOException | InterruptedException ex)
        {
            // The listener disconnected.
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
                listenersByAddress.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
            }
            exchange.close();
        }
    }

    private void file(final HttpExchange exchange) throws IOException
    {
        final String name = exchange.getRequestURI().getPath().substring("/files/".length());
        final Path path = folder.resolve(name).normalize();
        // Only files directly in this folder.
        if (name.isEmpty() || !folder.equals(path.getParent()) || !Files.isRegularFile(path))
        {
            send(exchange, 404, "text/plain", "Not found\n");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/wav" : "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(path));
        try (OutputStream out = exchange.getResponseBody())
        {
            Files.copy(path, out);
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final String text) throws IOException
    {
        final byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
