// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** A trade: its costs, result, max uses and use count are kept; a trade is taken through the merchant. */
public class MerchantOffer {
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    /**
     * xp and priceMultiplier are dropped here, so the first cost never changes; Minecraft's offer
     * keeps both and adjusts that cost by demand and special price.
     */
    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.costA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.maxUses = maxUses;
    }

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public ItemCost getItemCostA() { return costA; }
    public Optional<ItemCost> getItemCostB() { return costB; }
    public ItemStack getResult() { return result; }

    /** When the two stacks paid hold the costs, takes the costs from them; otherwise takes nothing. */
    public boolean take(ItemStack paymentA, ItemStack paymentB) {
        if (!covers(paymentA, costA) || costB.isPresent() && !covers(paymentB, costB.get())) return false;
        paymentA.shrink(costA.count());
        costB.ifPresent(cost -> paymentB.shrink(cost.count()));
        return true;
    }

    private static boolean covers(ItemStack payment, ItemCost cost) { return payment.is(cost.item()) && payment.getCount() >= cost.count(); }

    public void increaseUses() { uses++; }
    public int getUses() { return uses; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    public void resetUses() { uses = 0; }
    public boolean shouldRewardExp() { return true; }
}
