// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound and how it plays; plain, as nothing is heard. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected float volume = 1, pitch = 1;
    protected boolean looping, relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    /**
     * Drops all three arguments, while Minecraft stores them in the instance.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) { }
}
