/*
 * Maps atlas texture coordinates onto the glass texture by scaling 256 px to 32 px from the 192
 * and 224 offsets. For example, u of 0.8125 gives (208 - 192) / 32 = 0.5.
 */
package pt.renrovel.client;

import net.minecraft.resources.Identifier;

import pt.renrovel.RenroVel;

/** Maps atlas coordinates onto the clear containment glass texture. */
public final class ContainmentGlass {
	public static final Identifier TEXTURE = RenroVel.id("textures/block/clear_containment_glass.png");
	private ContainmentGlass() {}

	public static float u(final float atlas) {
		return (atlas * 256F - 192F) / 32F;
	}

	public static float v(final float atlas) {
		return (atlas * 256F - 224F) / 32F;
	}
}
