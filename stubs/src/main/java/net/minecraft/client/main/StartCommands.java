// Plays the player's part for the start: each command line becomes what the player would do (keys, mouse, typing,
// chat, moving, looking) or what the server would send, routed the way the game routes it.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.fml.ModLoadingContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

final class StartCommands {
    private static final int LEFT_SHIFT = 225;
    private static final int LEFT_CONTROL = 224;
    private static final int LEFT_ALT = 226;

    private final StartGame game;
    private final Minecraft minecraft;
    private final TreeMap<Integer, ItemStack> menuItems = new TreeMap<>();
    private int menuId;

    private StartCommands(StartGame game) {
        this.game = game;
        this.minecraft = game.minecraft;
    }

    static void register(StartGame game, Map<String, Consumer<String>> commands, Runnable quit) {
        StartCommands c = new StartCommands(game);
        commands.put("join", c::join);
        commands.put("leave", rest -> game.leave());
        commands.put("tick", rest -> {
            int n = rest.isBlank() ? 1 : Integer.parseInt(rest.strip());
            for (int i = 0; i < n; i++) game.tick();
        });
        commands.put("window", c::window);
        commands.put("wait", rest -> game.waitSeconds(Double.parseDouble(rest.strip())));
        commands.put("key", c::key);
        commands.put("click", c::click);
        commands.put("press", c::press);
        commands.put("drag", c::drag);
        commands.put("scroll", c::scroll);
        commands.put("type", c::type);
        commands.put("chat", c.inWorld(c::chat));
        commands.put("receive", c.inWorld(game::receive));
        commands.put("payload", c.inWorld(c::payload));
        commands.put("tp", c.inWorld(c::teleport));
        commands.put("look", c.inWorld(c::look));
        commands.put("setblock", c.inWorld(c::setBlock));
        commands.put("gamemode", c.inWorld(c::gameMode));
        commands.put("hold", c.inWorld(c::hold));
        commands.put("effect", c.inWorld(c::effect));
        commands.put("chatfrom", c.inWorld(c::chatFrom));
        commands.put("signtext", c.inWorld(c::signText));
        commands.put("anvil", c.inWorld(c::anvil));
        commands.put("nick", c.inWorld(c::nick));
        commands.put("sign", c.inWorld(c::sign));
        commands.put("menu", c.inWorld(c::menu));
        commands.put("dim", c.inWorld(rest -> game.changeDimension(rest.strip())));
        commands.put("die", c.inWorld(rest -> game.die()));
        commands.put("respawn", c.inWorld(rest -> game.respawn()));
        commands.put("transfer", c.inWorld(rest -> game.transfer(rest.strip())));
        commands.put("screen", c::screen);
        commands.put("hud", c::hud);
        commands.put("frame", c::frame);
        commands.put("clipboard", c::clipboard);
        commands.put("drop", c::drop);
        commands.put("modconfig", c::modConfig);
        commands.put("controls", c::controls);
        commands.put("quit", rest -> {
            game.stop();
            quit.run();
        });
    }

    private Consumer<String> inWorld(Consumer<String> command) {
        return rest -> {
            if (game.inWorld()) command.accept(rest);
            else StartGame.print("not in a world");
        };
    }

    private static String[] words(String rest, int min, String usage) {
        String[] words = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        if (words.length < min) throw new IllegalArgumentException("usage: " + usage);
        return words;
    }

    /** join sp <name> | join server <address> | join realm <name> */
    private void join(String rest) {
        String[] w = words(rest, 2, "join sp <name> | join server <address> | join realm <name>");
        if (game.inWorld()) game.leave();
        String target = rest.strip().substring(w[0].length()).strip();
        switch (w[0]) {
            case "sp" -> game.joinSingleplayer(target);
            case "server" -> game.joinServer(target);
            case "realm" -> game.joinRealm(target);
            default -> throw new IllegalArgumentException("join sp|server|realm");
        }
    }

    /** key <mapping name|key name|code>[ with ctrl+/shift+/alt+ before it] [press|release|tap|hold [ticks]] */
    private void key(String rest) {
        String[] w = words(rest, 1, "key [ctrl+][shift+][alt+]<mapping|key name|code> [press|release|tap|hold [ticks]]");
        String name = w[0];
        int modifiers = 0;
        while (true) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.startsWith("ctrl+")) modifiers |= MouseButtonInfo.MOD_CONTROL;
            else if (lower.startsWith("shift+")) modifiers |= MouseButtonInfo.MOD_SHIFT;
            else if (lower.startsWith("alt+")) modifiers |= MouseButtonInfo.MOD_ALT;
            else break;
            name = name.substring(name.indexOf('+') + 1);
        }
        InputConstants.Key key = resolveKey(name);
        if (key.equals(InputConstants.UNKNOWN)) throw new IllegalArgumentException("unknown key " + name);
        String action = w.length > 1 ? w[1] : "tap";
        switch (action) {
            case "press" -> input(key, modifiers, true);
            case "release" -> input(key, modifiers, false);
            case "tap", "hold" -> {
                int ticks = action.equals("tap") ? 1 : w.length > 2 ? Integer.parseInt(w[2]) : 10;
                input(key, modifiers, true);
                for (int i = 0; i < ticks; i++) game.tick();
                input(key, modifiers, false);
            }
            default -> throw new IllegalArgumentException("unknown key action " + action);
        }
        StartGame.print("key " + key.getName() + " " + action);
    }

    /** A key mapping's name (its key), a key name such as key.keyboard.h or h, or a key code. */
    private static InputConstants.Key resolveKey(String name) {
        KeyMapping mapping = KeyMapping.byName(name);
        if (mapping != null) return mapping.getKey();
        if (name.matches("-?\\d+")) return InputConstants.Type.KEYBOARD.getOrCreate(Integer.parseInt(name));
        if (name.startsWith("key.")) return InputConstants.getKey(name);
        return InputConstants.getKey("key.keyboard." + name.toLowerCase(Locale.ROOT));
    }

    /** The modifier keys go down before the key and up after it, as a keyboard sends them. */
    private void input(InputConstants.Key key, int modifiers, boolean down) {
        if (down) modifierKeys(modifiers, true);
        if (key.getType() == InputConstants.Type.MOUSE) {
            minecraft.mouseHandler.onButton(minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos(), key.getValue(), modifiers, down);
        } else {
            minecraft.keyboardHandler.keyPress(new KeyEvent(key.getValue(), 0, modifiers), down);
        }
        if (!down) modifierKeys(modifiers, false);
    }

    private void modifierKeys(int modifiers, boolean down) {
        int[][] keys = {{MouseButtonInfo.MOD_CONTROL, LEFT_CONTROL}, {MouseButtonInfo.MOD_SHIFT, LEFT_SHIFT}, {MouseButtonInfo.MOD_ALT, LEFT_ALT}};
        for (int[] key : keys) {
            if ((modifiers & key[0]) != 0) minecraft.keyboardHandler.keyPress(new KeyEvent(key[1], 0, down ? modifiers : 0), down);
        }
    }

    private static int button(String name) {
        return switch (name) {
            case "left" -> 0;
            case "right" -> 1;
            case "middle" -> 2;
            default -> Integer.parseInt(name);
        };
    }

    /** click <x> <y> [left|right|middle|n]: a button down and up at a GUI position. */
    private void click(String rest) {
        String[] w = words(rest, 2, "click <x> <y> [left|right|middle]");
        double x = Double.parseDouble(w[0]);
        double y = Double.parseDouble(w[1]);
        int button = w.length > 2 ? button(w[2]) : 0;
        minecraft.mouseHandler.onMove(x, y);
        minecraft.mouseHandler.onButton(x, y, button, 0, true);
        minecraft.mouseHandler.onButton(x, y, button, 0, false);
        StartGame.print("clicked " + w[0] + " " + w[1]);
    }

    /** window <width> <height>: the window resized (in pixels); the GUI scale and the open screen follow. */
    private void window(String rest) {
        String[] w = words(rest, 2, "window <width> <height>");
        minecraft.resizeDisplay(Integer.parseInt(w[0]), Integer.parseInt(w[1]));
        StartGame.print("window " + w[0] + "x" + w[1] + ", GUI " + minecraft.getWindow().getGuiScaledWidth() + "x" + minecraft.getWindow().getGuiScaledHeight());
    }

    /** press <text>: a click on the text the last frame drew (the topmost, drawn last; else the first drawn that starts with it). */
    private void press(String rest) {
        String wanted = rest.strip();
        game.frame();
        GuiGraphics.DrawnText hit = null;
        for (GuiGraphics.DrawnText text : minecraft.screenText()) if (text.text().strip().equals(wanted)) hit = text;
        if (hit == null) for (GuiGraphics.DrawnText text : minecraft.screenText()) {
            if (hit == null && text.text().strip().startsWith(wanted)) hit = text;
        }
        if (hit == null) {
            StartGame.print("no text " + wanted);
            return;
        }
        click((hit.x() + 2) + " " + (hit.y() + 4));
    }

    /** drag <x1> <y1> <x2> <y2> [button]: down at the first position, moved in steps to the second, up there. */
    private void drag(String rest) {
        String[] w = words(rest, 4, "drag <x1> <y1> <x2> <y2> [left|right|middle]");
        double x1 = Double.parseDouble(w[0]);
        double y1 = Double.parseDouble(w[1]);
        double x2 = Double.parseDouble(w[2]);
        double y2 = Double.parseDouble(w[3]);
        int button = w.length > 4 ? button(w[4]) : 0;
        minecraft.mouseHandler.onMove(x1, y1);
        minecraft.mouseHandler.onButton(x1, y1, button, 0, true);
        int steps = 8;
        for (int i = 1; i <= steps; i++) {
            minecraft.mouseHandler.onDrag(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, button, 0);
            game.frame();
        }
        minecraft.mouseHandler.onButton(x2, y2, button, 0, false);
        StartGame.print("dragged to " + w[2] + " " + w[3]);
    }

    /** scroll <x> <y> <amount>: the wheel at a GUI position (positive: up). */
    private void scroll(String rest) {
        String[] w = words(rest, 3, "scroll <x> <y> <amount>");
        minecraft.mouseHandler.onScroll(Double.parseDouble(w[0]), Double.parseDouble(w[1]), 0, Double.parseDouble(w[2]));
        StartGame.print("scrolled " + w[2]);
    }

    /** type <text>: one character event per character, to the open screen. */
    private void type(String rest) {
        rest.codePoints().forEach(cp -> minecraft.keyboardHandler.charTyped(new CharacterEvent(cp, 0)));
        StartGame.print("typed " + rest.length() + " characters");
    }

    /** chat <text>: as the chat screen sends it: a /command (client commands run here) or a chat line; in Forge mode ClientChatEvent's listeners may cancel it. */
    private void chat(String rest) {
        String text = rest.strip();
        if (ForgeStart.active && ClientChatEvent.BUS.postCancellable(new ClientChatEvent(text))) {
            StartGame.print("chat cancelled by a listener");
            return;
        }
        if (text.startsWith("/")) minecraft.player.connection.sendCommand(text.substring(1));
        else minecraft.player.connection.sendChat(text);
    }

    /** payload <id> [byte:N|varint:N]...: the bytes the server sends, decoded by the mod's codec for that id. */
    private void payload(String rest) {
        String[] w = words(rest, 1, "payload <id> [byte:N|varint:N]...");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        for (int i = 1; i < w.length; i++) {
            String[] part = w[i].split(":", 2);
            int value = Integer.parseInt(part[1]);
            switch (part[0]) {
                case "byte" -> buffer.writeByte(value);
                case "varint" -> buffer.writeVarInt(value);
                default -> throw new IllegalArgumentException("argument " + w[i] + ": byte:N or varint:N");
            }
        }
        game.receivePayload(Identifier.parse(w[0]), buffer.toByteArray());
    }

    /** tp <x> <y> <z>: the server moves the player there. */
    private void teleport(String rest) {
        String[] w = words(rest, 3, "tp <x> <y> <z>");
        minecraft.player.setPos(Double.parseDouble(w[0]), Double.parseDouble(w[1]), Double.parseDouble(w[2]));
        StartGame.print("at " + w[0] + " " + w[1] + " " + w[2]);
    }

    /** look <x> <y> <z>: the player turns to the block's centre; the crosshair picks what it then sees. */
    private void look(String rest) {
        String[] w = words(rest, 3, "look <x> <y> <z>");
        LocalPlayer player = minecraft.player;
        double dx = Integer.parseInt(w[0]) + 0.5 - player.getX();
        double dy = Integer.parseInt(w[1]) + 0.5 - player.getEyeY();
        double dz = Integer.parseInt(w[2]) + 0.5 - player.getZ();
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        minecraft.pick();
        HitResult hit = minecraft.hitResult;
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.getBlockPos();
            StartGame.print("looking at block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " " + blockHit.getDirection());
        } else {
            StartGame.print("looking at nothing in reach");
        }
    }

    /** gamemode <survival|creative|spectator> [op]: the server sets the game mode, with operator rights when op is given. */
    private void gameMode(String rest) {
        String[] w = words(rest, 1, "gamemode <survival|creative|spectator> [op]");
        LocalPlayer player = minecraft.player;
        player.setGameMode(w[0].equals("creative"), w[0].equals("spectator"));
        boolean op = w.length > 1 && w[1].equals("op");
        player.setPermissions(op ? new PermissionSet(Set.of(Permissions.COMMANDS_GAMEMASTER)) : PermissionSet.NONE);
        StartGame.print("game mode " + w[0] + (op ? ", operator" : ""));
    }

    /** setblock <x> <y> <z> <block id>: the server changes the block. */
    private void setBlock(String rest) {
        String[] w = words(rest, 4, "setblock <x> <y> <z> <block id>");
        Identifier id = Identifier.parse(w[3]);
        Block block;
        try {
            block = (Block) Blocks.class.getField(id.getPath().toUpperCase(Locale.ROOT)).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown block " + id);
        }
        BlockPos pos = new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        minecraft.level.setBlock(pos, block.defaultBlockState());
        StartGame.print("set " + id + " at " + w[0] + " " + w[1] + " " + w[2]);
    }

    /**
     * hold <item id> [path/key=value]...: the server puts the item in the main hand; each pair is a string in its custom
     * data, "/" separating nested compounds (e.g. PublicBukkitValues/hoplite:civid=trapper_pickaxe).
     */
    private void hold(String rest) {
        String[] w = words(rest, 1, "hold <item id> [path/key=value]...");
        Identifier id = Identifier.parse(w[0]);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == Items.AIR && !id.getPath().equals("air")) throw new IllegalArgumentException("unknown item " + id);
        ItemStack stack = item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        if (w.length > 1) {
            CompoundTag root = new CompoundTag();
            for (int i = 1; i < w.length; i++) {
                String[] pair = w[i].split("=", 2);
                String[] path = pair[0].split("/");
                CompoundTag tag = root;
                for (int p = 0; p < path.length - 1; p++) {
                    CompoundTag child = tag.getCompoundOrEmpty(path[p]);
                    tag.put(path[p], child);
                    tag = child;
                }
                tag.putString(path[path.length - 1], pair.length > 1 ? pair[1] : "");
            }
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        minecraft.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        StartGame.print("holding " + stack);
    }

    /** effect [hidden]: the server gives the player an effect; a hidden one shows no HUD icon. */
    private void effect(String rest) {
        boolean hidden = rest.strip().equals("hidden");
        minecraft.player.getActiveEffects().add(new MobEffectInstance(!hidden));
        StartGame.print("effect added" + (hidden ? " (hidden)" : ""));
    }

    /** chatfrom <player> <text>: the server relays another player's chat line (the player joins the tab list first). */
    private void chatFrom(String rest) {
        String[] w = rest.strip().split("\\s+", 2);
        if (w.length < 2) throw new IllegalArgumentException("usage: chatfrom <player> <text>");
        PlayerInfo info = minecraft.getConnection().getPlayerInfo(w[0]);
        if (info == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[0]).getBytes(StandardCharsets.UTF_8));
            info = new PlayerInfo(new GameProfile(id, w[0]), false);
            minecraft.getConnection().addPlayer(info);
        }
        minecraft.getConnection().handlePlayerChat(new ClientboundPlayerChatPacket(new PlayerChatMessage(info.getProfile().id(), w[1]), new ChatType.Bound()));
    }

    /** nick <name>: the server's tab list shows the player under that name. */
    private void nick(String rest) {
        PlayerInfo info = minecraft.getConnection().getPlayerInfo(minecraft.player.getUUID());
        info.setTabListDisplayName(Component.literal(rest.strip()));
        StartGame.print("listed as " + rest.strip());
    }

    /** A line of text the server sends: "tr:<key>" is a translation key, anything else plain text. */
    private static Component text(String line) {
        return line.startsWith("tr:") ? Component.translatable(line.substring(3)) : Component.literal(line);
    }

    /** signtext <x> <y> <z> <line>[|<line>]...: the server puts a sign with that front text there. */
    private void signText(String rest) {
        String[] w = rest.strip().split("\\s+", 4);
        if (w.length < 4) throw new IllegalArgumentException("usage: signtext <x> <y> <z> <line>[|<line>]...");
        SignBlockEntity sign = new SignBlockEntity(new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2])));
        String[] parts = w[3].split("\\|", -1);
        Component[] lines = new Component[4];
        for (int i = 0; i < 4; i++) lines[i] = i < parts.length ? text(parts[i]) : Component.empty();
        sign.setText(new SignText(lines, lines), true);
        minecraft.level.setBlockEntity(sign);
        StartGame.print("sign text set at " + w[0] + " " + w[1] + " " + w[2]);
    }

    /** anvil <item id> <name>: the server opens an anvil with that item, named so, in its first slot. */
    private void anvil(String rest) {
        String[] w = rest.strip().split("\\s+", 2);
        if (w.length < 2) throw new IllegalArgumentException("usage: anvil <item id> <name>");
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(w[0])));
        stack.set(DataComponents.CUSTOM_NAME, text(w[1]));
        int id = minecraft.player.containerMenu.containerId + 1;
        minecraft.getConnection().handleOpenScreen(new ClientboundOpenScreenPacket(id, MenuType.ANVIL, Component.translatable("container.repair")));
        minecraft.getConnection().handleContainerContent(new ClientboundContainerSetContentPacket(id, 0,
                List.of(stack, ItemStack.EMPTY, ItemStack.EMPTY), ItemStack.EMPTY));
        StartGame.print("anvil open with " + w[0]);
    }

    /** sign <x> <y> <z> [back]: the server asks the client to edit the sign there. */
    private void sign(String rest) {
        String[] w = words(rest, 3, "sign <x> <y> <z> [back]");
        BlockPos pos = new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        ClientboundOpenSignEditorPacket packet = new ClientboundOpenSignEditorPacket(pos, w.length < 4 || !w[3].equals("back"));
        minecraft.player.connection.handleOpenSignEditor(packet);
        StartGame.print("sign editor " + (minecraft.player.connection.openSignEditor() == packet ? "open" : "not opened") + " at " + w[0] + " " + w[1] + " " + w[2]);
    }

    /**
     * menu open <rows> <title> | menu slot <n> <item id> <name>[|<lore line>]... | menu close: the server opens a
     * container menu, sends its full contents with one more slot filled, or closes it.
     */
    private void menu(String rest) {
        String[] w = words(rest, 1, "menu open <rows> <title> | menu slot <n> <item id> <name>[|<lore>]... | menu close");
        ClientPacketListener connection = minecraft.player.connection;
        switch (w[0]) {
            case "open" -> {
                String[] open = rest.strip().split("\\s+", 3);
                menuId++;
                menuItems.clear();
                MenuType<?> type = switch (Integer.parseInt(open[1])) {
                    case 1 -> MenuType.GENERIC_9x1;
                    case 2 -> MenuType.GENERIC_9x2;
                    case 3 -> MenuType.GENERIC_9x3;
                    case 4 -> MenuType.GENERIC_9x4;
                    case 5 -> MenuType.GENERIC_9x5;
                    default -> MenuType.GENERIC_9x6;
                };
                connection.handleOpenScreen(new ClientboundOpenScreenPacket(menuId, type, Component.literal(open.length > 2 ? open[2] : "")));
                StartGame.print("menu " + menuId + " " + (minecraft.screen == null ? "not shown" : "shown"));
            }
            case "slot" -> {
                String[] slot = rest.strip().split("\\s+", 4);
                String[] text = (slot.length > 3 ? slot[3] : "").split("\\|");
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(slot[2]));
                if (item == Items.AIR) throw new IllegalArgumentException("unknown item " + slot[2]);
                ItemStack stack = new ItemStack(item);
                stack.set(DataComponents.CUSTOM_NAME, Component.literal(text[0]));
                List<Component> lore = new ArrayList<>();
                for (int i = 1; i < text.length; i++) lore.add(Component.literal(text[i]));
                stack.set(DataComponents.LORE, new ItemLore(lore));
                menuItems.put(Integer.parseInt(slot[1]), stack);
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i <= menuItems.lastKey(); i++) items.add(menuItems.getOrDefault(i, ItemStack.EMPTY));
                connection.handleContainerContent(new ClientboundContainerSetContentPacket(menuId, 0, items, ItemStack.EMPTY));
                StartGame.print("menu " + menuId + " slot " + slot[1] + ": " + text[0]);
            }
            case "close" -> {
                connection.handleContainerClose(new ClientboundContainerClosePacket(menuId));
                StartGame.print("menu " + menuId + " closed");
            }
            default -> throw new IllegalArgumentException("menu open|slot|close");
        }
    }

    /** screen: a frame, then the open screen's class and each text it drew, with its GUI position. */
    private void screen(String rest) {
        game.frame();
        StartGame.print("screen: " + (minecraft.screen == null ? "none" : minecraft.screen.getClass().getName()));
        for (GuiGraphics.DrawnText text : minecraft.screenText()) StartGame.print("text: " + text.text() + " @ " + text.x() + " " + text.y());
    }

    /** hud: a frame, then each text the HUD and the toasts drew, with its GUI position and colour (ARGB). */
    private void hud(String rest) {
        game.frame();
        for (GuiGraphics.DrawnText text : minecraft.hudText()) StartGame.print("hud: " + text.text() + " @ " + text.x() + " " + text.y() + " " + String.format("%08x", text.color()));
    }

    /** frame <file.png>: a frame saved as an image, the path taken from the game folder. */
    private void frame(String rest) {
        Path file = minecraft.gameDirectory.toPath().resolve(rest.strip());
        try {
            game.frame().saveAsPng(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StartGame.print("saved frame " + file);
    }

    /**
     * modconfig: the mod list's config button: the screen from the config-screen factory the mod registered (Forge:
     * ModLoadingContext's ConfigScreenHandler extension; Fabric: the modmenu entry point's), opened over the open screen.
     */
    private void modConfig(String rest) {
        Screen screen;
        if (ForgeStart.active) {
            ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
            screen = factory == null ? null : factory.screenFunction().apply(minecraft, minecraft.screen);
        } else {
            List<Object> entries = Main.ENTRY_POINTS.getOrDefault("modmenu", List.of());
            screen = entries.isEmpty() ? null : ((ModMenuApi) entries.getFirst()).getModConfigScreenFactory().create(minecraft.screen);
        }
        if (screen == null) {
            StartGame.print("no config screen");
            return;
        }
        minecraft.setScreen(screen);
        StartGame.print("opened " + screen.getClass().getName());
    }

    /** clipboard [text]: sets the clipboard, or prints it. */
    private void clipboard(String rest) {
        if (!rest.isEmpty()) minecraft.keyboardHandler.setClipboard(rest);
        StartGame.print("clipboard: " + minecraft.keyboardHandler.getClipboard());
    }

    /** drop <file>...: files dropped on the window, the paths taken from the game folder. */
    private void drop(String rest) {
        String[] w = words(rest, 1, "drop <file>...");
        Path dir = minecraft.gameDirectory.toPath();
        minecraft.mouseHandler.onDrop(Arrays.stream(w).map(dir::resolve).toList());
        StartGame.print("dropped " + w.length + " file(s)");
    }

    /** controls: Options > Controls, opened over the open screen. */
    private void controls(String rest) {
        minecraft.setScreen(new ControlsScreen(minecraft.screen, minecraft.options));
        StartGame.print("controls opened");
    }
}
