/* Stand-in for Discord: the HTTPS proxy that JDA's HTTP client is pointed at. */
package standin.discord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Accepts CONNECT discord.com:443 and pipes it to the stand-in's own HTTPS server; refuses other hosts. */
final class HttpsProxy {

    private final ServerSocket socket;
    private final int httpsPort;
    private final Consumer<String> log;

    HttpsProxy(int port, int httpsPort, Consumer<String> log) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.httpsPort = httpsPort;
        this.log = log;
        Thread.ofPlatform().daemon().name("proxy").start(this::accept);
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() throws IOException {
        socket.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread.ofPlatform().daemon().start(() -> tunnel(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request = readHead(in);
            String target = request.split(" ").length > 1 ? request.split(" ")[1] : "";
            // Only CONNECT to discord.com:443 is tunnelled, always to the local HTTPS server. A
            // forwarding HTTPS proxy would tunnel whatever host and port it is asked for, but here
            // any other target gets 403.
            if (!request.startsWith("CONNECT ") || !target.equals("discord.com:443")) {
                log.accept("[proxy] refused " + request.lines().findFirst().orElse(""));
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = Thread.ofPlatform().daemon().start(() -> pipe(server, client));
                pipe(client, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; matched < 4 && (b = in.read()) >= 0; ) {
            head.write(b);
            matched = (b == '\r' || b == '\n') && "\r\n\r\n".charAt(matched) == b ? matched + 1 : 0;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }
}
