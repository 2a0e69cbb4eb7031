// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.dimension.end;

/** The End's dragon fight; there is no dragon here, so its death is reported by setDragonKilled. */
public class EndDragonFight {
    private boolean previouslyKilled;

    public boolean hasPreviouslyKilledDragon() { return previouslyKilled; }
    public void setDragonKilled() { previouslyKilled = true; }
}
