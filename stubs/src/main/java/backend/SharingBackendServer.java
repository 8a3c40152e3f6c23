// Stand-in for the mod's sharing backend, Mojang's session join and profile lookup and the skin service: one local server on 127.0.0.1.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * One port serves everything: HTTP requests go to a JDK HttpServer behind it, and the events
 * WebSocket, which that server cannot upgrade to, is answered on the socket itself. The client
 * reaches it with {@code -Dfabric.development=true -Drennotec.backendUrl=http://127.0.0.1:PORT}.
 */
public final class SharingBackendServer implements AutoCloseable {
    private final SharingState state = new SharingState();
    private final EventSockets events = new EventSockets(state);
    private final ExecutorService threads = Executors.newVirtualThreadPerTaskExecutor();
    private ServerSocket front;
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        SharingBackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Sharing backend stand-in on http://127.0.0.1:" + server.port());
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public static SharingBackendServer start(int port) throws IOException {
        SharingBackendServer server = new SharingBackendServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(server.threads);
        server.http.start();
        server.front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.threads.execute(server::accept);
        server.events.start();
        return server;
    }

    public int port() {
        return front.getLocalPort();
    }

    /** For tests only: membership is unpaid unless a test says otherwise. */
    public void setPaid(String username, boolean paid) {
        state.setPaid(username, paid);
    }

    /** For tests only: what the status check answers (426 with a reason while blocked). */
    public void setClientStatus(boolean blocked, boolean updateAvailable) {
        state.setClientStatus(blocked, updateAvailable);
    }

    @Override
    public void close() throws IOException {
        front.close();
        http.stop(0);
        events.close();
        threads.shutdownNow();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket socket = front.accept();
                threads.execute(() -> route(socket));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads the request head; an events upgrade stays here, anything else is piped to the HTTP server. */
    private void route(Socket socket) {
        try (socket) {
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] head = readHead(in);
            if (head == null) return;
            String text = new String(head, StandardCharsets.ISO_8859_1);
            String[] lines = text.split("\r\n");
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            String[] request = lines[0].split(" ");
            if (request.length >= 2 && request[1].matches("/api/v[12]/sharing/events")
                    && "websocket".equalsIgnoreCase(headers.getOrDefault("upgrade", ""))) {
                events.serve(socket, in, headers);
                return;
            }
            try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
                OutputStream toInner = inner.getOutputStream();
                toInner.write(head);
                toInner.flush();
                threads.execute(() -> pipe(in, toInner, inner));
                pipe(inner.getInputStream(), socket.getOutputStream(), socket);
            }
        } catch (IOException ignored) {
            // The peer went away.
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0 && head.size() < 65_536; ) {
            head.write(b);
            if (b == '\n' && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) return head.toByteArray();
        }
        return null;
    }

    private static void pipe(InputStream from, OutputStream to, Socket owner) {
        byte[] buffer = new byte[8192];
        try {
            for (int read; (read = from.read(buffer)) >= 0; ) {
                to.write(buffer, 0, read);
                to.flush();
            }
            owner.shutdownOutput();
        } catch (IOException ignored) {
            // Either side closed.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(new Request(exchange));
        } catch (Fail fail) {
            JsonObject error = new JsonObject();
            error.addProperty("error", fail.code);
            reply = new Reply(fail.status, error);
        } catch (RuntimeException malformed) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_request");
            reply = new Reply(400, error);
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        // Every connection carries one request, so the front sees each request head and no
        // events upgrade arrives on a connection already piped to the HTTP server.
        exchange.getResponseHeaders().set("Connection", "close");
        if (reply.body == null && reply.bytes == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.bytes != null ? "image/png" : "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Reply dispatch(Request request) {
        List<String> path = request.path;
        String route = String.join("/", path);
        // Mojang's session join and profile lookup, and the skin service.
        if (request.is("POST", "session/minecraft/join")) return state.join(request.body);
        if (request.method.equals("GET") && route.startsWith("session/minecraft/profile/") && path.size() == 4) {
            // Mojang's textures point at the skin a player uploaded on its texture host. In this
            // stub the skin URL is built from the request's Host header, so it leads back to this
            // server's /skin/ route.
            return state.sessionProfile(path.get(3), "http://" + request.host());
        }
        if (request.method.equals("GET") && route.startsWith("users/profiles/minecraft/") && path.size() == 4) {
            return state.profile(path.get(3));
        }
        if (request.method.equals("GET") && path.size() == 2 && path.get(0).equals("skin")) return skin(path.get(1));
        if (request.is("POST", "api/v1/auth/minecraft/challenge")) return state.challenge(request.body);
        if (request.is("POST", "api/v1/auth/minecraft/complete")) return state.complete(request.body);
        if (request.is("GET", "api/v3/client/status")) return state.clientStatus();
        String token = request.token();
        if (request.is("GET", "api/v1/auth/session")) return state.session(token);
        if (request.is("POST", "api/v1/client/activity")) return state.activity(token);
        if (request.is("POST", "api/v1/oauth/patreon/launch")) return state.membershipLink(token, "http://" + request.host());
        if (request.is("POST", "api/v2/client/announcements/ack")) return state.acknowledgeAnnouncement(token, request.body);
        if (route.startsWith("api/v3/sharing/presets")) return state.presets(token, request.method, path.subList(4, path.size()), request.body);
        if (route.startsWith("api/v1/sharing/")) {
            return state.sharing(token, request.method, path.subList(3, path.size()), request.query, request.body);
        }
        throw new Fail(404, "not_found");
    }

    /** A 64x64 skin whose colours come from the key, so each player's face differs. */
    private static Reply skin(String key) {
        // The real skin service returns the image a player uploaded. This stub instead paints
        // every pixel from the hash of the lower-cased key: the top 16 rows share one colour, with
        // a 2-pixel checker darkening, and any key gets a PNG.
        int seed = key.toLowerCase(Locale.ROOT).hashCode();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int shade = ((x / 2 + y / 2) & 1) == 0 ? 0 : 0x202020;
                image.setRGB(x, y, 0xFF000000 | ((seed * 31 + (y < 16 ? 0 : y * 977)) & 0xFFFFFF) ^ shade);
            }
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Reply.bytes(200, png.toByteArray());
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static final class Request {
        final String method;
        final List<String> path;
        final Map<String, String> query = new LinkedHashMap<>();
        final JsonObject body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            List<String> segments = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            }
            path = List.copyOf(segments);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
            if (!parsed.isJsonObject()) throw new Fail(400, "invalid_json");
            body = parsed.getAsJsonObject();
        }

        boolean is(String method, String route) {
            return this.method.equals(method) && String.join("/", path).equals(route);
        }

        String host() {
            return exchange.getRequestHeaders().getFirst("Host");
        }

        String token() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
        }
    }

    static final class Reply {
        final int status;
        final JsonObject body;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, JsonObject body) {
            this(status, body, null);
        }

        private Reply(int status, JsonObject body, byte[] bytes) {
            this.status = status;
            this.body = body;
            this.bytes = bytes;
        }

        static Reply empty() {
            return new Reply(204, null);
        }

        static Reply bytes(int status, byte[] bytes) {
            return new Reply(status, null, bytes);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A refused request: its status and the error code the client maps to a message. */
    static final class Fail extends RuntimeException {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
        }
    }
}
