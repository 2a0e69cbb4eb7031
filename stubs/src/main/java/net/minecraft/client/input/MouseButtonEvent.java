// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * A mouse press at GUI coordinates. Buttons are numbered from 1: 1 left, 2 middle, 3 right, as most
 * of the mod's screens read them. Shift is read from the keys held now.
 */
public record MouseButtonEvent(double x, double y, int button) {
    /**
     * Minecraft numbers buttons from 0: left 0, right 1.
     */
    public static final int LEFT = 1, RIGHT = 3;

    public boolean hasShiftDown() { return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229); }
}
