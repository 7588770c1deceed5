// Stand-in for Minecraft's SoundManager: prints each sound a client plays.
package net.minecraft.client.sounds;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final Minecraft client;

    public SoundManager(Minecraft client) { this.client = client; }

    /**
     * Only prints the sound; the real manager plays audio.
     */
    public void play(SoundInstance sound) {
        Minecraft.console.accept(client.name() + " | sound " + sound.getLocation() + String.format(Locale.ROOT, " volume %.2f", sound.getVolume()));
    }
}
