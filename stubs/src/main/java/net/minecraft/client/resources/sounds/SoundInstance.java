// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }
}
