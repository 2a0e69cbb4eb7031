// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.component;

/** Which tooltip parts show; plain. */
public final class TooltipDisplay {
    /**
     * Holds nothing here, while Minecraft's also records whether the whole tooltip is hidden and
     * which components are hidden.
     */
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();
}
