// Stand-in for Minecraft's net.minecraft.client.Options: the game's options and key mappings, kept in
// options.txt in the game folder.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, InputConstants.MOUSE_BUTTON_RIGHT, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 43, KeyMapping.Category.MULTIPLAYER);
    public final ToggleKeyMapping keyShift;
    public final ToggleKeyMapping keySprint;
    private final OptionInstance<Boolean> toggleCrouch = new OptionInstance<>("key.sneak", false);
    private final OptionInstance<Boolean> toggleSprint = new OptionInstance<>("key.sprint", false);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    public final KeyMapping[] keyMappings;
    private final Path optionsFile;

    public Options(Path gameDirectory) {
        this.optionsFile = gameDirectory.resolve("options.txt");
        this.keyShift = new ToggleKeyMapping("key.sneak", 225, KeyMapping.Category.MOVEMENT, toggleCrouch::get, true);
        this.keySprint = new ToggleKeyMapping("key.sprint", 224, KeyMapping.Category.MOVEMENT, toggleSprint::get, true);
        KeyMapping[] vanilla = {keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyUse, keyPlayerList};
        // As Fabric API does: the mappings mods registered through KeyMappingHelper follow the game's own.
        List<KeyMapping> all = new ArrayList<>(List.of(vanilla));
        all.addAll(KeyMappingHelper.getModMappings());
        this.keyMappings = all.toArray(KeyMapping[]::new);
        load();
    }

    public OptionInstance<Boolean> toggleCrouch() {
        return toggleCrouch;
    }

    public OptionInstance<Boolean> toggleSprint() {
        return toggleSprint;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public void setKey(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        save();
    }

    /** Reads options.txt ("name:value" lines); a missing file leaves the defaults. */
    public void load() {
        if (!Files.isRegularFile(optionsFile)) return;
        try {
            for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon);
                String value = line.substring(colon + 1);
                switch (name) {
                    case "toggleCrouch" -> toggleCrouch.set(Boolean.parseBoolean(value));
                    case "toggleSprint" -> toggleSprint.set(Boolean.parseBoolean(value));
                    case "fov" -> fov.set(Integer.parseInt(value));
                    case "renderDistance" -> renderDistance.set(Integer.parseInt(value));
                    default -> {
                        for (KeyMapping mapping : keyMappings) {
                            if (name.equals("key_" + mapping.getName())) mapping.setKey(InputConstants.getKey(value));
                        }
                    }
                }
            }
            KeyMapping.resetMapping();
        } catch (IOException | RuntimeException e) {
            System.err.println("[game] cannot read " + optionsFile + ": " + e);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        lines.add("toggleCrouch:" + toggleCrouch.get());
        lines.add("toggleSprint:" + toggleSprint.get());
        lines.add("fov:" + fov.get());
        lines.add("renderDistance:" + renderDistance.get());
        for (KeyMapping mapping : keyMappings) lines.add("key_" + mapping.getName() + ":" + mapping.saveString());
        try {
            Files.createDirectories(optionsFile.getParent());
            Files.write(optionsFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[game] cannot write " + optionsFile + ": " + e);
        }
    }
}
