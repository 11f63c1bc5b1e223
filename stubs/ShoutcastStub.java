/*
 * Each connection gets its own thread, which reads the request line and headers, then sends a
 * fixed header and repeats one zero-filled audio chunk and one metadata block every half second
 * until a write fails; zero bytes carry no MPEG frame sync, so unlike a real Shoutcast server's
 * stream, a player finds no frames to decode.
 */
package stubs;

// A stand-in for a real Shoutcast server (the real one is a separate program), for trying the app
// and for its tests. Run: java stubs/ShoutcastStub.java PORT mount=Title ...
// e.g. java stubs/ShoutcastStub.java 8000 "liquid=Artist - Title" neuro=... jungle=
// Each mount streams silence as audio/mpeg, with icy-name the mount's name. A client that sends
// "Icy-MetaData: 1" also gets icy-metaint and, after every METAINT bytes of audio, a metadata
// block StreamTitle='Title'; - unless the title is empty: that mount sends no metadata.
// Other paths answer 404 in text/plain. Binds to localhost only.

import java.io.*;
import java.net.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ShoutcastStub {
    static final int METAINT = 8192;

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));

        System.out.println("Shoutcast stub on http://localhost:" + server.getLocalPort() + "/");
        Thread.currentThread().join();
    }

    // Serves the mounts ("name=Title") on PORT (0: any free one) until the socket is closed.
    public static ServerSocket start(int port, String... mounts) throws IOException {
        Map<String, String> titles = new HashMap<>();

        for (String mount : mounts) {
            int i = mount.indexOf('=');
            titles.put("/" + mount.substring(0, i), mount.substring(i + 1));
        }

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket, titles)).start();
                }
            } catch (IOException closed) {
            }
        });

        acceptor.setDaemon(true);
        acceptor.start();

        return server;
    }

    static void serve(Socket socket, Map<String, String> titles) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
            String mount = in.readLine().split(" ")[1];
            boolean metadata = false;

            for (String header; (header = in.readLine()) != null && header.isEmpty() == false; ) {
                metadata |= header.replace(" ", "").equalsIgnoreCase("Icy-MetaData:1");
            }

            String title = titles.get(mount);
            OutputStream out = s.getOutputStream();

            if (title == null) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nNo such mount\n".getBytes(UTF_8));
                return;
            }

            metadata &= title.isEmpty() == false;
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + mount.substring(1) + "\r\n"
                    + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(UTF_8));

            // The block's first byte is its length in 16-byte units; the text is padded with zeros.
            byte[] text = ("StreamTitle='" + title + "';").getBytes(UTF_8);
            byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
            byte[] audio = new byte[METAINT];

            block[0] = (byte) (block.length / 16);
            System.arraycopy(text, 0, block, 1, text.length);

            // About 128 kbit/s, until the client goes away.
            while (true) {
                out.write(audio);
                if (metadata) {
                    out.write(block);
                }
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException | RuntimeException gone) {
        }
    }
}
