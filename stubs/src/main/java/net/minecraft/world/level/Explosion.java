// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

public interface Explosion {
    enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
