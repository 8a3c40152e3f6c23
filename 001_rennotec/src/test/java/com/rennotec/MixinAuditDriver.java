package com.rennotec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.client.mixin.MinecraftFpsAccessor;
import net.minecraft.client.main.ForgeStart;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.Annotations;

/**
 * Run inside the start's class loader: loads each class a mixin of rennotec.mixins.json (in Forge mode,
 * rennotec.forge.mixins.json) targets and returns "mixin -> target" for every pair where the target holds no member
 * Mixin merged from that mixin, one a line (empty: all applied).
 */
public final class MixinAuditDriver implements Callable<String> {
    @Override
    public String call() throws Exception {
        List<String> missing = new ArrayList<>();
        JsonObject config;
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(ForgeStart.active ? "rennotec.forge.mixins.json" : "rennotec.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (var name : config.getAsJsonArray("client")) {
            String mixin = config.get("package").getAsString() + "." + name.getAsString();
            AnnotationNode annotation = Annotations.getInvisible(MixinService.getService().getBytecodeProvider().getClassNode(mixin), Mixin.class);
            List<String> targets = new ArrayList<>(Annotations.<String>getValue(annotation, "targets", true));
            Annotations.<Type>getValue(annotation, "value", true).forEach(type -> targets.add(type.getClassName()));
            for (String target : targets) {
                Class<?> type = Class.forName(target.replace('/', '.'), true, getClass().getClassLoader());
                if (Arrays.stream(type.getDeclaredMethods()).map(method -> method.getAnnotation(MixinMerged.class))
                        .noneMatch(merged -> merged != null && merged.mixin().equals(mixin))) {
                    missing.add(mixin + " -> " + target);
                }
            }
        }
        // A static accessor's body throws unless Mixin replaced it with a read of the target's field.
        MinecraftFpsAccessor.rennotec$fps();
        return String.join("\n", missing);
    }
}
