// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server;

/** The stand-in never freezes or steps ticks. */
public class ServerTickRateManager {
    /**
     * Always true in this stub, unlike Minecraft, where it is false while the tick rate is frozen
     * and not stepping.
     */
    public boolean runsNormally() { return true; }
}
