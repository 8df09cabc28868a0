/*
 * Stand-in for the remote audio host and the live stream's server (not part of the app).
 * A small HTTP server on localhost that serves:
 *   /live     a live stream: an endless 8 kHz 8-bit mono WAV tone, for at most 30 s a listener;
 *   /7.html   the stream's listener statistics as a Shoutcast v1 server gives them: one line
 *             "current,status,peak,max,unique,bitrate,song title" counted from the /live listeners;
 *   anything else, the file under the root folder (stubs/www): the remote tracks and playlists.
 * Run: java stubs/AudioStubServer.java [port] [root]   (defaults 8765 and stubs/www)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioStubServer {
  static final int SAMPLE_RATE = 8000;
  static final int MAX_LISTENERS = 32;
  static final long LISTEN_MILLIS = 30000;
  static final String SONG_TITLE = "Placeholder tone";

  private final HttpServer server;
  private final File root;
  private final AtomicInteger listeners = new AtomicInteger();
  private final AtomicInteger peak = new AtomicInteger();
  private final Set<String> unique = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) throws IOException {
    AudioStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
        new File(args.length > 1 ? args[1] : "stubs/www"));
    System.out.println("Serving on http://localhost:" + stub.port());
  }

  /** Starts a server on the loopback address; port 0 takes a free one. */
  public static AudioStubServer start(int port, File root) throws IOException {
    return new AudioStubServer(port, root);
  }

  private AudioStubServer(int port, File root) throws IOException {
    this.root = root;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.equals("/7.html")) {
        int current = listeners.get();
        // The status field is always 1 here, where a Shoutcast v1 server reports 0 while no source
        // feeds the stream; the song title is fixed too.
        String line = current + ",1," + peak.get() + "," + MAX_LISTENERS + "," + unique.size()
            + "," + (SAMPLE_RATE * 8 / 1000) + "," + SONG_TITLE;
        send(exchange, "text/html", ("<html><body>" + line + "</body></html>")
            .getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/live")) {
        stream(exchange);
      } else {
        File file = new File(root, path.substring(1)).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
          exchange.sendResponseHeaders(404, -1);
        } else {
          String name = file.getName();
          send(exchange, name.endsWith(".m3u") ? "audio/x-mpegurl"
              : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream",
              Files.readAllBytes(file.toPath()));
        }
      }
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    if (!"HEAD".equals(exchange.getRequestMethod())) {
      exchange.getResponseBody().write(body);
    }
  }

  private void stream(HttpExchange exchange) throws IOException {
    int now = listeners.incrementAndGet();
    peak.accumulateAndGet(now, Math::max);
    unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/wav");
      exchange.getResponseHeaders().set("icy-name", "Live");
      exchange.sendResponseHeaders(200, 0);
      OutputStream out = exchange.getResponseBody();
      out.write(wavHeader());
      byte[] tenth = new byte[SAMPLE_RATE / 10];
      for (int i = 0; i < tenth.length; ++i) {
        tenth[i] = (byte) ((i / 10) % 2 == 0 ? 0xA0 : 0x60);
      }
      // Each listener is cut off after 30 s, unlike a Shoutcast stream, which keeps going while
      // its source does.
      long end = System.currentTimeMillis() + LISTEN_MILLIS;
      while (System.currentTimeMillis() < end) {
        out.write(tenth);
        out.flush();
        Thread.sleep(100);
      }
    } catch (IOException | InterruptedException e) {
      // The listener went away.
    } finally {
      listeners.decrementAndGet();
    }
  }

  /** A WAV header whose sizes say "as long as it goes on". */
  private static byte[] wavHeader() {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
        .putShort((short) 1).putShort((short) 8)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
    return b.array();
  }
}
