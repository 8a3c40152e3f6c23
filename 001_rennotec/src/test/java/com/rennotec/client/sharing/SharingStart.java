package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Sharing through the start: the backend stand-in on a free port with the start pointed at it
 * (the player of StartHarness is "Player"), and a second player as a second game process whose
 * commands the test writes as it goes.
 */
final class SharingStart {
    /** The share screens need more room than the 854x480 default window gives. */
    static final String WINDOW = "window 1920 1080";
    static final String JOIN = "join server play.test:25565";

    private SharingStart() {
    }

    static SharingBackendServer backend() throws IOException {
        SharingBackendServer backend = SharingBackendServer.start(0);
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", origin(backend));
        return backend;
    }

    static String origin(SharingBackendServer backend) {
        return "http://127.0.0.1:" + backend.port();
    }

    /** The session token the game keeps for this development origin. */
    static String token(Path gameDir) throws IOException {
        try (Stream<Path> files = Files.list(gameDir.resolve("config/rennotec-sharing-dev"))) {
            Path file = files.findFirst().orElseThrow();
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("sessionToken").getAsString();
        }
    }

    /** A GET to the backend as that player: the status and the body. */
    static JsonObject get(SharingBackendServer backend, String token, String path) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(origin(backend) + path))
                .header("Authorization", "Bearer " + token).GET().build(), HttpResponse.BodyHandlers.ofString());
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        body.addProperty("status", response.statusCode());
        return body;
    }

    /** Another player's game in its own process, against the same backend. */
    static final class Player implements AutoCloseable {
        final Path gameDir;
        private final Process process;
        private final Writer input;
        private final List<String> lines = Collections.synchronizedList(new ArrayList<>());
        private int marks;

        Player(SharingBackendServer backend, String name) throws IOException {
            gameDir = Files.createTempDirectory("rennotec-" + name);
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            process = new ProcessBuilder(java, "-Dfabric.development=true", "-Drennotec.backendUrl=" + origin(backend),
                    "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                    "--gameDir", gameDir.toString(), "--username", name).redirectErrorStream(true).start();
            input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = out.readLine()) != null; ) lines.add(line);
                } catch (IOException ignored) {
                    // The process ended.
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Runs the commands; returns once the game has printed the last one's answer line. */
        void play(String... commands) throws Exception {
            send(commands);
            await();
        }

        /** Hands the game the commands, each followed by a marker line, and returns at once. */
        void send(String... commands) throws IOException {
            for (String command : commands) input.write(command + "\n");
            input.write("wait 0\n");
            input.flush();
            marks++;
        }

        /** Returns once the game has run everything sent. */
        void await() throws Exception {
            for (int i = 0; i < 2400 && count("[start] waited 0.0 s") < marks; i++) {
                if (!process.isAlive()) throw new IllegalStateException("the second game ended:\n" + output());
                Thread.sleep(50);
            }
        }

        private int count(String line) {
            synchronized (lines) {
                return (int) lines.stream().filter(line::equals).count();
            }
        }

        boolean printed(String line) {
            return lines.contains(line);
        }

        String output() {
            synchronized (lines) {
                return String.join("\n", lines);
            }
        }

        @Override
        public void close() throws Exception {
            try {
                input.write("quit\n");
                input.close();
            } catch (IOException ignored) {
                // Already gone.
            }
            if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
        }
    }
}
