// Stand-in for Minecraft's main class, the start of the project: it plays Fabric Loader's part
// (reads fabric.mod.json from the classpath, loads the game and the mods through a class loader that
// applies their mixins, creates the entry points and calls them), then the game's and the player's:
// {@link StartGame} plays the game and {@link StartCommands} the player, whose commands come from standard input,
// one a line, until "quit". With --loader forge, {@link ForgeStart} plays Forge's part instead of Fabric Loader's.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.User;
import net.minecraft.client.main.mixin.MixinClassLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class Main {
    /** The player's commands: the first word of a line, and what it does with the rest of the line. */
    public static final Map<String, Consumer<String>> COMMANDS = new LinkedHashMap<>();
    /** Entry points created from fabric.mod.json, by entry point name ("main", "client", "modmenu"). */
    public static final Map<String, List<Object>> ENTRY_POINTS = new LinkedHashMap<>();

    private static boolean running;

    private Main() {
    }

    /** Fabric Loader's part: Main loaded again through the mixin class loader, and its launch run there. */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = bootstrap(args);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(Main.class.getName(), true, loader).getMethod("launch", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) throw error;
            throw (Exception) e.getCause();
        }
    }

    /**
     * Fabric Loader's part: Mixin started on the configs the mods' fabric.mod.json files name (with --loader forge
     * those their META-INF/mods.toml files name), and the class loader that applies them to the game's and the mods'
     * classes; made once, later calls return the same loader.
     */
    public static ClassLoader bootstrap(String... args) throws IOException {
        if (Collections.indexOfSubList(List.of(args), List.of("--loader", "forge")) >= 0) return MixinClassLoader.bootstrap(ForgeStart.mixinConfigs());
        Map<String, String> configs = new LinkedHashMap<>();
        for (JsonObject mod : modFiles()) {
            JsonElement mixins = mod.get("mixins");
            if (mixins != null) mixins.getAsJsonArray().forEach(config -> configs.put(config.getAsString(), mod.get("id").getAsString()));
        }
        return MixinClassLoader.bootstrap(configs);
    }

    public static void launch(String[] args) throws IOException {
        run(args, new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }

    /** The game with the given arguments (--gameDir, --username), played by the commands read from the input. */
    public static void run(String[] args, Reader input) throws IOException {
        Path gameDir = Path.of("run");
        String username = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
            if (args[i].equals("--loader")) ForgeStart.active = args[i + 1].equals("forge");
            if (args[i].equals("--username")) username = args[i + 1];
        }
        FabricLoader.getInstance().setGameDir(gameDir);
        StartGame game = new StartGame(gameDir, () -> {
            try {
                if (ForgeStart.active) ForgeStart.loadMods();
                else loadMods();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        if (username != null) {
            game.minecraft.setUser(new User(username, UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), "0"));
        }
        StartCommands.register(game, COMMANDS, () -> running = false);
        System.out.println("[start] ready; commands: " + String.join(", ", COMMANDS.keySet()));
        runCommands(input);
        if (running) {
            System.out.println("[start] end of input");
            COMMANDS.get("quit").accept("");
        }
    }

    /** Fabric Loader's part: every fabric.mod.json on the classpath, its entry points created and called. */
    public static void loadMods() throws IOException {
        for (JsonObject mod : modFiles()) {
            FabricLoader.getInstance().addLoadedMod(mod.get("id").getAsString());
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null) continue;
            for (Map.Entry<String, JsonElement> group : entrypoints.entrySet()) {
                for (JsonElement name : group.getValue().getAsJsonArray()) {
                    ENTRY_POINTS.computeIfAbsent(group.getKey(), k -> new ArrayList<>()).add(create(name.getAsString()));
                    System.out.println("[start] entry point " + group.getKey() + ": " + name.getAsString());
                }
            }
        }
        for (Object entry : ENTRY_POINTS.getOrDefault("main", List.of())) ((ModInitializer) entry).onInitialize();
        for (Object entry : ENTRY_POINTS.getOrDefault("client", List.of())) ((ClientModInitializer) entry).onInitializeClient();
    }

    private static List<JsonObject> modFiles() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        Enumeration<URL> files = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className, true, Main.class.getClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entry point " + className, e);
        }
    }

    /** The player's part: one command a line until "quit" or the end of the input. */
    public static void runCommands(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);
        running = true;
        String line;
        while (running && (line = reader.readLine()) != null) {
            runCommand(line);
        }
    }

    /** One command line, echoed; an error in it is printed and the next line still runs. */
    public static void runCommand(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        System.out.println("> " + trimmed);
        String[] words = trimmed.split("\\s+", 2);
        Consumer<String> command = COMMANDS.get(words[0]);
        if (command == null) {
            System.out.println("[start] unknown command: " + words[0]);
            return;
        }
        try {
            command.accept(words.length > 1 ? words[1] : "");
        } catch (RuntimeException e) {
            System.out.println("[start] error: " + e);
            e.printStackTrace();
        }
    }
}
