// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound played once at a block. */
public class SimpleSoundInstance extends AbstractSoundInstance {
    /**
     * pos is ignored here, while Minecraft plays the sound at the block's centre.
     */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, BlockPos pos) {
        super(sound, source, random);
        this.volume = volume;
        this.pitch = pitch;
    }
}
