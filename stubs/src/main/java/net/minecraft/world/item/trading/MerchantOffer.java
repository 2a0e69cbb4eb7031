// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** A trade; trading itself is plain here, so only the use count is kept. */
public class MerchantOffer {
    private int uses;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) { }

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public void increaseUses() { uses++; }
    public int getUses() { return uses; }
    public void resetUses() { uses = 0; }
    public boolean shouldRewardExp() { return true; }
}
