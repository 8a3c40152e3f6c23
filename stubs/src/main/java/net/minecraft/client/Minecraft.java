// Stand-in for Minecraft's net.minecraft.client.Minecraft: the client. It holds the options, font, window,
// HUD, open screen, player and level, runs tasks on its thread, ticks and draws frames into an image.
// The start creates it with {@link #Minecraft(Path)}.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.font.FontManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Services;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.ClipContext;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    public static final Identifier DEFAULT_FONT = Identifier.withDefaultNamespace("default");
    private static final double BLOCK_REACH = 4.5;
    private static Minecraft instance;
    private static int fps;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui;
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;

    private final FontManager fontManager = new FontManager();
    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();
    private final ChatListener chatListener = new ChatListener(this);
    private final ResourceManager resourceManager;
    private final java.util.ArrayDeque<Long> frameTimes = new java.util.ArrayDeque<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private RenderTarget mainRenderTarget;
    private User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "0");
    private Services services;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private List<GuiGraphics.DrawnText> screenText = List.of();

    /** The client with its game folder; it becomes {@link #getInstance()}. Call it on the thread that runs the game. */
    public Minecraft(Path gameDirectory) {
        this(gameDirectory, () -> { });
    }

    /** As Fabric Loader patches the game: the mods' entry points run once the game folder is known, before the options load. */
    public Minecraft(Path gameDirectory, Runnable modInitializers) {
        instance = this;
        this.gameDirectory = gameDirectory.toFile();
        modInitializers.run();
        this.options = new Options(gameDirectory);
        this.gui = new Gui(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        ClassLoader loader = Minecraft.class.getClassLoader();
        this.resourceManager = id -> {
            URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(url::openStream);
        };
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    public Services services() {
        return services;
    }

    public void setServices(Services services) {
        this.services = services;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public ChatListener getChatListener() {
        return chatListener;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public RenderTarget getMainRenderTarget() {
        if (mainRenderTarget == null || mainRenderTarget.width != window.getWidth() || mainRenderTarget.height != window.getHeight()) {
            mainRenderTarget = new TextureTarget("Main", window.getWidth(), window.getHeight(), true);
        }
        return mainRenderTarget;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(IntegratedServer server) {
        this.singleplayerServer = server;
    }

    /** There is no real window: it always has the focus. */
    public boolean isWindowActive() {
        return true;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game's thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Runs the task on the next tick. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }

    /** Closes the open screen and opens the given one (null: none), sized to the window. */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        if (next == null) {
            KeyMapping.resetMapping();
            KeyMapping.restoreToggleStatesOnScreenClosed();
        } else {
            KeyMapping.releaseAll();
        }
        screen = next;
        if (next != null) {
            mouseHandler.releaseMouse();
            next.added();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        } else {
            mouseHandler.grabMouse();
        }
    }

    public void setScreenAndShow(Screen next) {
        setScreen(next);
    }

    /** Changes the window size; the open screen is laid out again. */
    public void resizeDisplay(int width, int height) {
        window.setSize(width, height);
        if (screen != null) screen.resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /**
     * One client tick: queued tasks, the HUD, the open screen, else the use key's presses, the player and the level,
     * the crosshair target, then the mods' tick listeners.
     */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        gui.tick();
        if (screen != null) screen.tick();
        else while (options.keyUse.consumeClick()) startUseItem();
        if (level != null && player != null) {
            player.tick();
            level.tick();
            pick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** The block under the crosshair within the player's block reach, or a miss. */
    public void pick() {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(BLOCK_REACH));
        hitResult = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
    }

    /** The text the open screen drew in the last frame (the start prints it). */
    public List<GuiGraphics.DrawnText> screenText() {
        return screenText;
    }

    /** The use key: on the block looked at with each hand in turn, else the held item, until one does something. */
    public void startUseItem() {
        if (gameMode == null || player == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            if (hitResult instanceof BlockHitResult blockHit && hitResult.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = gameMode.useItemOn(player, hand, blockHit);
                if (result instanceof InteractionResult.Success success) {
                    if (success.swingSource() == InteractionResult.SwingSource.CLIENT) {
                        player.swing(hand, player.getItemInHand(hand).getInteractAnimation(), true);
                    }
                    return;
                }
                if (result instanceof InteractionResult.Fail) return;
            }
            InteractionResult result = gameMode.useItem(player, hand);
            if (result.consumesAction() || result instanceof InteractionResult.Fail) return;
        }
    }

    /** Shuts the client down. */
    public void close() {
        if (screen != null) screen.removed();
        options.save();
        gameRenderer.close();
    }

    /** Draws one frame (the level, then the HUD, the open screen and the toasts) at the mouse position and returns what was drawn. */
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        gameRenderer.renderLevel(this);
        GuiGraphics graphics = new GuiGraphics(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        gui.render(graphics, DeltaTracker.ONE);
        int hudText = graphics.drawnText().size();
        if (screen != null) screen.renderWithTooltipAndSubtitles(graphics, mouseX, mouseY, 1.0F);
        screenText = List.copyOf(graphics.drawnText().subList(hudText, graphics.drawnText().size()));
        gui.toastManager().render(graphics);
        graphics.flush();
        long now = System.nanoTime();
        frameTimes.addLast(now);
        while (now - frameTimes.peekFirst() > 1_000_000_000L) frameTimes.removeFirst();
        fps = frameTimes.size();
        return graphics;
    }
}
