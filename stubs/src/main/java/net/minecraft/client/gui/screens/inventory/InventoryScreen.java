// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws nothing here, unlike Minecraft's, which renders the entity.
 */
public class InventoryScreen {
    /** Draws the entity in a box, turned towards the mouse; plain. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int scale,
            float yOffset, float mouseX, float mouseY, LivingEntity entity) { }
}
