package pt.renrovel.fishing;

import net.minecraft.world.item.ItemStack;

/** The fishing tower profile. */
public enum FishingProfile {
	STANDARD;

	/** Profile IDs start at one; unknown IDs map to no profile. */
	public int id() {
		return 1;
	}

	/**
	 * Must stay the inverse of id(). Only 1 maps back to STANDARD, and any other value gives null.
	 */
	public static FishingProfile byId(int id) {
		return id == 1 ? STANDARD : null;
	}

	public static boolean feed(ItemStack stack) {
		return stack.is(FishingBlocks.BAIT);
	}

	/** Bait matter per cycle. */
	public final int matter = 1;

	/** QuantiCrystal Energy per cycle. */
	public final int energy = 32768;

	/** Ticks per cycle. */
	public final int ticks = 600;
}
