// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: a translation key,
// its fallback and arguments, resolved against the en_us.json files of the loaded mods and the game.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves only against en_us files read from the classpath once and cached for the run, not
 * against the player's chosen language, which Minecraft's contents follow and reload with resource
 * packs.
 */
public record TranslatableContents(String getKey, String getFallback, Object[] getArgs) implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Map<String, String> language;

    @Override
    public String text() {
        String template = language().get(getKey);
        if (template == null) template = getFallback != null ? getFallback : getKey;
        Matcher matcher = FORMAT.matcher(template);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String replacement;
            if (matcher.group(2).equals("%")) {
                replacement = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = getArgs != null && index >= 0 && index < getArgs.length ? getArgs[index] : "";
                replacement = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Every assets/<namespace>/lang/en_us.json of the mods on the classpath (namespace = mod id) and the game's. */
    public static synchronized Map<String, String> language() {
        if (language != null) return language;
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = TranslatableContents.class.getClassLoader();
        try {
            load(map, loader.getResource("assets/minecraft/lang/en_us.json"));
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    String id = JsonParser.parseReader(reader).getAsJsonObject().get("id").getAsString();
                    load(map, loader.getResource("assets/" + id + "/lang/en_us.json"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        language = map;
        return map;
    }

    private static void load(Map<String, String> map, URL url) throws Exception {
        if (url == null) return;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) map.put(entry.getKey(), entry.getValue().getAsString());
        }
    }
}
