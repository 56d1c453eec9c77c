/*
 * Stand-in for a SHOUTcast v1 stream server, which can't be had here. It serves an endless stream
 * of silence at any path and its statistics page at /7.html, counting its own connected, peak and
 * unique listeners and reporting the listener limit, bitrate and title it was started with. It
 * listens on this machine only.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ShoutcastServer implements AutoCloseable {
    private final int limit;
    private final int bitrate;
    private final String title;
    private final ServerSocket socket;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private int current;
    private int peak;

    public ShoutcastServer(int limit, int bitrate, String title) throws IOException {
        this.limit = limit;
        this.bitrate = bitrate;
        this.title = title;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "shoutcast");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Returns the stream's address. */
    public String streamUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread handler = new Thread(() -> serve(client), "shoutcast-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            OutputStream out = c.getOutputStream();
            if (request != null && request.startsWith("GET /7.html")) {
                String body;
                synchronized (this) {
                    // The second field is always 1 in this stub, while a SHOUTcast server puts its
                    // stream status there, which is 0 when no source is connected.
                    body = "<html><body>" + current + ",1," + peak + "," + limit + ","
                            + uniqueListeners.size() + "," + bitrate + "," + title
                            + "</body></html>";
                }
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            synchronized (this) {
                if (current >= limit) {
                    out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                current++;
                peak = Math.max(peak, current);
                uniqueListeners.add(c.getInetAddress().getHostAddress());
            }
            try {
                out.write(("ICY 200 OK\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                        + "\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // Writes zero bytes instead of relayed audio: a tenth of a second at the bitrate
                // each 100 ms, so 128 kbps gives 1600 bytes.
                byte[] silence = new byte[bitrate * 1000 / 8 / 10];
                while (!socket.isClosed()) {
                    out.write(silence);
                    out.flush();
                    Thread.sleep(100);
                }
            } finally {
                synchronized (this) {
                    current--;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
