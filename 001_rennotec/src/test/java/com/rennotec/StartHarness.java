package com.rennotec;

import net.minecraft.client.main.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs the game through the start as the program joins it: Main.bootstrap(args) (the loader with the mixins applied),
 * then Main.run in that loader with a game folder (a fresh temporary one unless given) and the given command lines
 * ("quit" is added when missing). What the start and the game printed (standard output and error) comes back line by line.
 * The mod keeps static state, so one session per JVM: surefire forks a JVM per test class.
 */
public final class StartHarness {
    private static boolean used;

    private StartHarness() {
    }

    /** A finished session: its game folder and every line printed. */
    public record Session(Path gameDir, List<String> lines) {
        public boolean printed(String line) {
            return lines.contains(line);
        }

        /** Whether some printed line contains the text. */
        public boolean printedContaining(String text) {
            return lines.stream().anyMatch(line -> line.contains(text));
        }

        /** The lines that start with the prefix, in order. */
        public List<String> linesStartingWith(String prefix) {
            return lines.stream().filter(line -> line.startsWith(prefix)).toList();
        }

        public Path file(String relative) {
            return gameDir.resolve(relative);
        }

        public String output() {
            return String.join("\n", lines);
        }
    }

    /** A session in a fresh temporary game folder. */
    public static Session run(String... commands) throws Exception {
        return run(Files.createTempDirectory("rennotec-start"), commands);
    }

    /** A session in a fresh temporary game folder, the start playing Forge's part (--loader forge). */
    public static Session runForge(String... commands) throws Exception {
        return run(Files.createTempDirectory("rennotec-start"), List.of("--loader", "forge"), commands);
    }

    /** A session in the given game folder (a test may put files there first). */
    public static Session run(Path gameDir, String... commands) throws Exception {
        return run(gameDir, List.of(), commands);
    }

    private static synchronized Session run(Path gameDir, List<String> args, String... commands) throws Exception {
        if (used) throw new IllegalStateException("one game session per JVM (the mod keeps static state)");
        used = true;
        List<String> script = new ArrayList<>(List.of(commands));
        if (script.isEmpty() || !script.getLast().strip().equals("quit")) script.add("quit");

        ClassLoader loader = Main.bootstrap(args.toArray(String[]::new));
        PrintStream out = System.out;
        PrintStream err = System.err;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new Tee(out, captured), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(err, captured), true, StandardCharsets.UTF_8));
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(Main.class.getName(), true, loader).getMethod("run", String[].class, java.io.Reader.class)
                    .invoke(null, Stream.concat(Stream.of("--gameDir", gameDir.toString()), args.stream()).toArray(String[]::new), new StringReader(String.join("\n", script) + "\n"));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            throw (Error) e.getCause();
        } finally {
            System.out.flush();
            System.err.flush();
            System.setOut(out);
            System.setErr(err);
            Thread.currentThread().setContextClassLoader(context);
        }
        return new Session(gameDir, captured.toString(StandardCharsets.UTF_8).lines().toList());
    }

    /**
     * A session in a second game process (its own JVM, so beside this one's session), with the given class-path
     * entries before the test's; its standard input is the command lines ("quit" added when missing).
     */
    public static Session runProcess(Path gameDir, List<String> classPath, String... commands) throws IOException {
        List<String> script = new ArrayList<>(List.of(commands));
        if (script.isEmpty() || !script.getLast().strip().equals("quit")) script.add("quit");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-classpath",
                Stream.concat(classPath.stream(), Stream.of(System.getProperty("java.class.path"))).collect(Collectors.joining(File.pathSeparator)),
                Main.class.getName(), "--gameDir", gameDir.toString()).redirectErrorStream(true).start();
        try (OutputStream input = process.getOutputStream()) {
            input.write((String.join("\n", script) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return new Session(gameDir, new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList());
    }

    /** Writes to the console and to the capture; one lock so lines from both streams keep their order. */
    private static final class Tee extends OutputStream {
        private final OutputStream console;
        private final ByteArrayOutputStream capture;

        Tee(OutputStream console, ByteArrayOutputStream capture) {
            this.console = console;
            this.capture = capture;
        }

        @Override
        public void write(int b) throws IOException {
            synchronized (capture) {
                console.write(b);
                capture.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (capture) {
                console.write(b, off, len);
                capture.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            console.flush();
        }
    }
}
