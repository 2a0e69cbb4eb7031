// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

public record EnchantmentInstance(Holder<Enchantment> enchantment, int level) { }
