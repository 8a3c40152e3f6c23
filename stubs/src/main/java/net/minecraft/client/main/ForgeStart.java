// Plays Forge's part for the start (--loader forge): names the mixin configs the META-INF/mods.toml files list, finds
// each mod that a mods.toml names by the class in its jar or folder annotated @Mod with that id, constructs it with the
// loading context, and posts the Forge events the game fires where Fabric's would fire in Fabric mode.
package net.minecraft.client.main;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.client.event.AddFramePassEvent;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.ChannelBuilder;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class ForgeStart {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Pattern MIXIN_CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";

    /** Set by --loader forge: the game posts Forge's events instead of Fabric's. */
    public static boolean active;
    private static ForgeLayeredDraw overlayLayers;
    private static Map<Identifier, FramePassManager.PassDefinition> framePasses;

    private ForgeStart() {
    }

    /** The mixin configs each mods.toml lists in its [[mixins]] tables, each with the id of the file's first mod. */
    static Map<String, String> mixinConfigs() throws IOException {
        Map<String, String> configs = new LinkedHashMap<>();
        Enumeration<URL> files = ForgeStart.class.getClassLoader().getResources("META-INF/mods.toml");
        while (files.hasMoreElements()) {
            String toml = Files.readString(path(files.nextElement()));
            Matcher id = MOD_ID.matcher(toml);
            String modId = id.find() ? id.group(1) : null;
            Matcher config = MIXIN_CONFIG.matcher(toml);
            while (config.find()) configs.put(config.group(1), modId);
        }
        return configs;
    }

    /** Each mod a mods.toml names: its @Mod class found among the classes beside the file, constructed with the context. */
    static void loadMods() throws IOException {
        Enumeration<URL> files = ForgeStart.class.getClassLoader().getResources("META-INF/mods.toml");
        while (files.hasMoreElements()) {
            Path toml = path(files.nextElement());
            Path root = toml.getParent().getParent();
            Matcher ids = MOD_ID.matcher(Files.readString(toml));
            while (ids.find()) {
                String className = modClass(root, ids.group(1));
                if (className == null) throw new IllegalStateException("No @Mod(\"" + ids.group(1) + "\") class in " + root);
                try {
                    Class.forName(className, true, ForgeStart.class.getClassLoader()).getConstructor(FMLJavaModLoadingContext.class)
                            .newInstance(new FMLJavaModLoadingContext());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct mod " + className, e);
                }
                StartGame.print("mod " + ids.group(1) + ": " + className);
            }
        }
    }

    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                }
            }
            return Path.of(uri);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** The class under the root whose @Mod annotation holds the id, read from the class files without loading them. */
    private static String modClass(Path root, String modId) throws IOException {
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(root)) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            String[] found = new String[1];
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(MOD_ANNOTATION)) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if (name.equals("value") && modId.equals(value)) found[0] = reader.getClassName().replace('/', '.');
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (found[0] != null) return found[0];
        }
        return null;
    }

    /** The key mappings the mods register when the options are made. */
    public static List<KeyMapping> keyMappings() {
        RegisterKeyMappingsEvent event = new RegisterKeyMappingsEvent();
        RegisterKeyMappingsEvent.BUS.post(event);
        return event.getMappings();
    }

    /** The mods' HUD layers (asked for once), drawn after the game's HUD. */
    public static void renderOverlayLayers(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (overlayLayers == null) AddGuiOverlayLayersEvent.BUS.post(new AddGuiOverlayLayersEvent(overlayLayers = new ForgeLayeredDraw()));
        overlayLayers.render(graphics, deltaTracker);
    }

    /** The mods' frame passes (asked for once), each added to the level's frame graph: it declares its targets now and runs with the graph. */
    public static void addFramePasses(FrameGraphBuilder graph, LevelTargetBundle targets, LevelRenderState state) {
        if (framePasses == null) {
            AddFramePassEvent event = new AddFramePassEvent();
            AddFramePassEvent.BUS.post(event);
            framePasses = event.getPasses();
            framePasses.keySet().forEach(name -> StartGame.print("frame pass " + name));
        }
        framePasses.forEach((name, definition) -> {
            FramePass pass = graph.addPass(name.toString());
            definition.extracts(targets, pass, DeltaTracker.ONE);
            pass.executes(() -> definition.executes(state));
        });
    }

    /** A server payload: the bytes decoded by the codec a channel registered for the id, handed to its handler. */
    @SuppressWarnings("unchecked")
    static void receivePayload(Minecraft minecraft, Identifier id, byte[] bytes) {
        ChannelBuilder.Channel channel = ChannelBuilder.channel(id);
        ChannelBuilder.Handler<?> handler = channel == null ? null : channel.handlers().get(id);
        if (handler == null) {
            StartGame.print("no channel for payload " + id);
            return;
        }
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) handler.codec()).decode(new RegistryFriendlyByteBuf(bytes));
        ((BiConsumer<CustomPacketPayload, CustomPayloadEvent.Context>) handler.handler()).accept(payload, new CustomPayloadEvent.Context(minecraft::execute));
        StartGame.print("received payload " + payload);
    }
}
