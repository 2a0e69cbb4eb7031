// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements;

public class CriterionProgress {
    private boolean done;

    public boolean isDone() { return done; }
    /**
     * This records no time, while Minecraft's grant stores when the criterion was obtained.
     */
    public void grant() { done = true; }
}
