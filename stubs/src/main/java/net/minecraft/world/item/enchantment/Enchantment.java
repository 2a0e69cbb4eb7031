// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Plain data: a name and a level range; every item is supported and different enchantments are compatible. */
public final class Enchantment {
    private final Component description;
    private final int minLevel;
    private final int maxLevel;

    public Enchantment(Component description, int minLevel, int maxLevel) {
        this.description = description; this.minLevel = minLevel; this.maxLevel = maxLevel;
    }

    public Component description() { return description; }
    public int getMinLevel() { return minLevel; }
    public int getMaxLevel() { return maxLevel; }
    /**
     * Always true here; Minecraft checks the enchantment's supported items.
     */
    public boolean isSupportedItem(ItemStack stack) { return true; }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) { return !a.equals(b); }

    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Enchantment value = enchantment.value();
        // Appends digits here; Minecraft appends a translated level, roman in English.
        return value.maxLevel == 1 ? value.description : Component.literal(value.description.getString() + " " + level);
    }
}
