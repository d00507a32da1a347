/* Stand-in for Discord: the gateway WebSocket that JDA connects to. */
package standin.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/** HELLO, READY and GUILD_CREATE on IDENTIFY, heartbeat ACKs, and the events the console sends. */
final class Gateway extends WebSocketServer {

    private final StandInDiscord discord;
    private final Map<WebSocket, AtomicInteger> sessions = new ConcurrentHashMap<>();

    /** Over TLS on that port, where the JVM's hosts file sends gateway.discord.gg (the stubs/discord/hosts file). */
    Gateway(StandInDiscord discord, int port, SSLContext tls) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.discord = discord;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }

    String url() {
        return "wss://gateway.discord.gg" + (getPort() == 443 ? "" : ":" + getPort());
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject payload = JsonParser.parseString(message).getAsJsonObject();
        switch (payload.get("op").getAsInt()) {
            case 1 -> conn.send("{\"op\":11}");
            case 2 -> {
                String token = payload.getAsJsonObject("d").get("token").getAsString().replaceFirst("^Bot ", "");
                if (!token.equals(discord.token)) {
                    conn.close(4004, "Authentication failed.");
                    return;
                }
                AtomicInteger sequence = new AtomicInteger();
                send(conn, sequence, "READY", discord.ready());
                send(conn, sequence, "GUILD_CREATE", discord.guild());
                sessions.put(conn, sequence);
                discord.print("[gateway] the bot logged in");
            }
            // Every RESUME is answered with a session that cannot be resumed, unlike Discord,
            // which resumes a valid session and replays the events it missed.
            case 6 -> conn.send("{\"op\":9,\"d\":false}");
            // Other opcodes get no reply here, whereas Discord answers, for example, a request for
            // guild members with member chunks.
            default -> {
            }
        }
    }

    /** Sends an event to every logged-in session. */
    void dispatch(String type, JsonObject data) {
        sessions.forEach((conn, sequence) -> send(conn, sequence, type, data));
    }

    private static void send(WebSocket conn, AtomicInteger sequence, String type, JsonObject data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", 0);
        payload.addProperty("t", type);
        payload.addProperty("s", sequence.incrementAndGet());
        payload.add("d", data);
        if (conn.isOpen()) {
            conn.send(payload.toString());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        discord.print("[gateway] " + ex);
    }
}
