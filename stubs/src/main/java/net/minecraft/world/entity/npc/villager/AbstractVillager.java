// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.npc.villager;

import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A trader: offers are made by updateTrades on first use; the trading screen itself is plain. */
public abstract class AbstractVillager extends AgeableMob {
    protected MerchantOffers offers;
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }

    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            if (level() instanceof ServerLevel server) updateTrades(server);
        }
        return offers;
    }
    protected void updateTrades(ServerLevel level) { }
    protected void rewardTradeXp(MerchantOffer offer) { }
    public boolean canRestock() { return false; }
    public boolean showProgressBar() { return true; }

    public void setTradingPlayer(Player player) { tradingPlayer = player; }
    public boolean isTrading() { return tradingPlayer != null; }
    public int getUnhappyCounter() { return 0; }
    /** There is no trading screen here, so the trading session ends at once. */
    public OptionalInt openTradingScreen(Player player, Component title, int level) { setTradingPlayer(null); return OptionalInt.empty(); }
}
