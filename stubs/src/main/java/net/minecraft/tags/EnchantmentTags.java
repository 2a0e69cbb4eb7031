// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.Enchantment;

public final class EnchantmentTags {
    public static final TagKey<Enchantment> TREASURE = create("treasure");

    private static TagKey<Enchantment> create(String path) { return TagKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(path)); }
}
