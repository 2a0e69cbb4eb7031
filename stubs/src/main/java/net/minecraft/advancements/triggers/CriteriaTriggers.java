// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements.triggers;

public class CriteriaTriggers {
    public static final EnchantedItemTrigger ENCHANTED_ITEM = new EnchantedItemTrigger();
    public static final InventoryChangeTrigger INVENTORY_CHANGED = new InventoryChangeTrigger();
}
