// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.advancements.triggers;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Vanilla trigger; no vanilla advancement listens in the stand-in. */
public class EnchantedItemTrigger {
    /**
     * This does nothing, while Minecraft's trigger tests every enchanted_item criterion of the
     * player.
     */
    public void trigger(Player player, ItemStack stack, int levels) { }
}
