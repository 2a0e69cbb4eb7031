// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.dimension.end;

/** No dragon fights in the stand-in. */
public class EndDragonFight {
    public boolean hasPreviouslyKilledDragon() { return false; }
}
