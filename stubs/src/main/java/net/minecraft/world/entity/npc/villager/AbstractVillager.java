// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.npc.villager;

import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A trader: offers are made by updateTrades on first use; the trading screen itself is plain. */
public abstract class AbstractVillager extends AgeableMob {
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public MerchantOffers getOffers() {
        // A client-side merchant gets empty offers here, whereas Minecraft throws
        // IllegalStateException when offers are read on the client.
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }
    protected void updateTrades(ServerLevel level) { }
    protected void rewardTradeXp(MerchantOffer offer) { }

    /** A trade was taken: the offer counts a use and the merchant rewards its experience. */
    public void notifyTrade(MerchantOffer offer) {
        // Minecraft also fires the trade criterion for a server trading player and resets the
        // ambient sound timer; this stub does neither.
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    /**
     * Not in Minecraft: a trade taken from the trading screen, which is plain here. Unless the offer
     * is out of stock, it takes its costs from the two stacks paid, the merchant is told and a copy
     * of the result is given; otherwise nothing is taken and EMPTY is given.
     */
    public ItemStack trade(MerchantOffer offer, ItemStack paymentA, ItemStack paymentB) {
        if (offer.isOutOfStock() || !offer.take(paymentA, paymentB)) return ItemStack.EMPTY;
        notifyTrade(offer);
        return offer.getResult().copy();
    }

    public boolean canRestock() { return false; }
    public boolean showProgressBar() { return true; }

    public void setTradingPlayer(Player player) { tradingPlayer = player; }
    public boolean isTrading() { return tradingPlayer != null; }
    public int getUnhappyCounter() { return 0; }
    /** There is no trading screen here, so the trading session ends at once. */
    public OptionalInt openTradingScreen(Player player, Component title, int level) { setTradingPlayer(null); return OptionalInt.empty(); }
}
