// Plays Fabric Loader's part for the start: the class loader of the game's and the mods' classes, which runs the
// served Mixin library's transformer on each class as it loads it; every other class (the JDK's, the libraries')
// comes from the JVM's loader.
package net.minecraft.client.main.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MixinClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /**
     * The game's, the hosts' and this mod's packages (its tests' classes too), and the classes Mixin generates; this
     * package stays outside. Another mod's classes come in by their class-path entry ({@link #modEntries}).
     */
    private static final String[] TRANSFORMED = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "net.minecraftforge.",
            "com.terraformersmc.", "com.rennotec.", "org.spongepowered.asm.synthetic."};
    private static final String OWN_PACKAGE = MixinClassLoader.class.getPackageName() + ".";
    private static final String MOD_FILE = "fabric.mod.json";

    private static MixinClassLoader instance;

    private final IMixinTransformer transformer;
    /** The class-path entries that hold a fabric.mod.json: every class in them is a mod's, whatever its package. */
    private final Set<String> modEntries = new HashSet<>();

    private MixinClassLoader(IMixinTransformer transformer) throws IOException {
        super("mixin", MixinClassLoader.class.getClassLoader());
        this.transformer = transformer;
        for (URL file : Collections.list(getParent().getResources(MOD_FILE))) modEntries.add(entry(file, MOD_FILE));
    }

    /**
     * Starts Mixin on the given configs (each with the id of the mod that names it) and makes the loader, once;
     * later calls return the same loader.
     */
    public static synchronized ClassLoader bootstrap(Map<String, String> configs) throws IOException {
        if (instance != null) return instance;
        MixinBootstrap.init();
        StartMixinService service = (StartMixinService) MixinService.getService();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        instance = new MixinClassLoader(service.createTransformer());
        MixinExtrasBootstrap.init();
        configs.keySet().forEach(Mixins::addConfiguration);
        for (Config config : Mixins.getConfigs()) config.getConfig().decorate(FabricUtil.KEY_MOD_ID, configs.get(config.getName()));
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        return instance;
    }

    static ClassLoader get() {
        return instance;
    }

    /** A class file as it is on the class path, before any transformation; null if there is none. */
    static byte[] classBytes(String name) {
        try (InputStream in = MixinClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /** The class-path entry a resource comes from: its URL without the resource's path. */
    private static String entry(URL resource, String path) {
        String url = resource.toString();
        return url.substring(0, url.length() - path.length());
    }

    private boolean transforms(String name) {
        if (name.startsWith(OWN_PACKAGE)) return false;
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) return true;
        }
        String file = name.replace('.', '/') + ".class";
        URL resource = getParent().getResource(file);
        return resource != null && modEntries.contains(entry(resource, file));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!transforms(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = transformer.transformClassBytes(name, name, classBytes(name));
                if (bytes == null) throw new ClassNotFoundException(name);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }
}
