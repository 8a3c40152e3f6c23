// Stand-in for the sharing backend's events WebSocket: the opening handshake and text, ping and close frames over a plain socket.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Each signed-in client keeps one socket. It gets {"type":"ready"} on opening, then
 * {"type":"changed","scope":...} whenever something it sees changed, and a ping every 60 seconds.
 * A presence frame from the client counts as a presence report.
 */
final class EventSockets implements AutoCloseable {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final SharingState state;
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pings = Executors.newSingleThreadScheduledExecutor();

    EventSockets(SharingState state) {
        this.state = state;
        state.changes = this::changed;
    }

    void start() {
        pings.scheduleAtFixedRate(() -> connections.forEach(connection -> connection.send(0x9, new byte[0])),
                60, 60, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        pings.shutdownNow();
        connections.forEach(Connection::close);
    }

    private void changed(String account, String scope) {
        JsonObject event = new JsonObject();
        event.addProperty("type", "changed");
        event.addProperty("scope", scope);
        byte[] text = event.toString().getBytes(StandardCharsets.UTF_8);
        connections.stream().filter(connection -> connection.account.equals(account))
                .forEach(connection -> Thread.startVirtualThread(() -> connection.send(0x1, text)));
    }

    /** Answers the opening handshake, then reads frames until the socket closes. */
    void serve(Socket socket, InputStream in, Map<String, String> headers) throws IOException {
        OutputStream out = socket.getOutputStream();
        String authorization = headers.getOrDefault("authorization", "");
        String account = authorization.startsWith("Bearer ") ? state.accountFor(authorization.substring(7).trim()) : null;
        String key = headers.get("sec-websocket-key");
        if (account == null || key == null) {
            out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        // The handshake checks only the bearer token and the key and accepts any request that has
        // them, unlike RFC 6455, which has a server check the Upgrade, Connection and
        // Sec-WebSocket-Version headers before switching.
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Connection connection = new Connection(account, socket, out);
        connections.add(connection);
        try {
            connection.send(0x1, "{\"type\":\"ready\"}".getBytes(StandardCharsets.UTF_8));
            DataInputStream frames = new DataInputStream(in);
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int first = frames.readUnsignedByte(), second = frames.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) length = frames.readUnsignedShort();
                else if (length == 127) length = frames.readLong();
                if (length > 65_536) return;
                byte[] mask = new byte[4];
                // Unmasked client frames are accepted and read as they are, unlike RFC 6455, which
                // has the server close the connection when a client frame is not masked.
                if ((second & 0x80) != 0) frames.readFully(mask);
                byte[] payload = new byte[(int) length];
                frames.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                int opcode = first & 0x0F;
                if (opcode == 0x8) {
                    connection.send(0x8, payload);
                    return;
                }
                if (opcode == 0x9) connection.send(0xA, payload);
                if (opcode == 0x1 || opcode == 0x0) {
                    message.write(payload);
                    if ((first & 0x80) != 0) {
                        received(account, message.toString(StandardCharsets.UTF_8));
                        message.reset();
                    }
                }
            }
        } catch (IOException closed) {
            // The client went away.
        } finally {
            connections.remove(connection);
        }
    }

    private void received(String account, String text) {
        try {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            if (frame.has("type") && "presence".equals(frame.get("type").getAsString())) state.presence(account, frame);
        } catch (RuntimeException malformed) {
            // Frames the server does not understand are dropped.
        }
    }

    private static String accept(String key) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private record Connection(String account, Socket socket, OutputStream out) {
        /** Server frames are whole and unmasked. */
        synchronized void send(int opcode, byte[] payload) {
            try {
                out.write(0x80 | opcode);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length & 0xFF);
                }
                out.write(payload);
                out.flush();
            } catch (IOException closed) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
