// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    /**
     * One of the held items becomes the filled one: with infinite materials the held stack stays
     * and the filled item is added unless the inventory already has it; a held stack of one is
     * replaced; otherwise the filled item goes to the inventory (or is dropped) and the rest stays held.
     */
    public static ItemStack createFilledResult(ItemStack held, Player player, ItemStack filled) {
        if (player.hasInfiniteMaterials()) {
            if (!player.getInventory().contains(filled)) player.getInventory().add(filled);
            return held;
        }
        held.shrink(1);
        if (held.isEmpty()) return filled;
        if (!player.getInventory().add(filled)) player.drop(filled, false, Prediction.SERVER_ONLY);
        return held;
    }
}
