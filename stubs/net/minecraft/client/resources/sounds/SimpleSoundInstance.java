// Stand-in for Minecraft's SimpleSoundInstance.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Unlike the real instance, holds no sound source.
 */
public record SimpleSoundInstance(ResourceLocation getLocation, float pitch, float getVolume) implements SoundInstance {
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) { return new SimpleSoundInstance(sound.getLocation(), pitch, volume); }
}
