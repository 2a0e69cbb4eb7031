// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public class Stats {
    /**
     * Not registered as a custom stat, unlike Minecraft.
     */
    public static final Identifier ENCHANT_ITEM = Identifier.withDefaultNamespace("enchant_item");
}
