// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds; plain: nothing is heard. */
public class SoundManager {
    public void play(SoundInstance sound) { }
    public void stop(SoundInstance sound) { }
}
