// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** The enchantments on the stack (stored ones for a book). */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) { return stack.getEnchantments(); }
}
