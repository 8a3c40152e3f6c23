// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: plays sounds; with no audio here it
// keeps the ones played, in order.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public void stop() {
    }

    /** The sounds played so far. */
    public List<SoundInstance> played() {
        return played;
    }
}
