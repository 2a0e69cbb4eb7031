// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** A trade: its costs, result, max uses and use count are kept; the trading screen is plain, so a trade is done through {@link #trade}. */
public class MerchantOffer {
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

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

    /**
     * While uses are below max uses and the two stacks paid hold the costs, takes the costs from
     * them, counts a use and gives a copy of the result; otherwise takes nothing and gives EMPTY.
     */
    public ItemStack trade(ItemStack paymentA, ItemStack paymentB) {
        if (uses >= maxUses || !covers(paymentA, costA) || costB.isPresent() && !covers(paymentB, costB.get())) return ItemStack.EMPTY;
        paymentA.shrink(costA.count());
        costB.ifPresent(cost -> paymentB.shrink(cost.count()));
        increaseUses();
        return result.copy();
    }

    private static boolean covers(ItemStack payment, ItemCost cost) { return payment.is(cost.item()) && payment.getCount() >= cost.count(); }

    public void increaseUses() { uses++; }
    public int getUses() { return uses; }
    public void resetUses() { uses = 0; }
    public boolean shouldRewardExp() { return true; }
}
