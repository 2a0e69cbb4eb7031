// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.OptionalInt;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.advancements.PlayerAdvancements;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;

public class ServerPlayer extends Player {
    /** Hook for the one-process client: told of every menu a server player opens. */
    public static MenuListener menuListener = (player, provider, menu) -> { };
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private final ServerRecipeBook recipeBook = new ServerRecipeBook();
    private int containerCounter;

    @FunctionalInterface
    public interface MenuListener {
        void opened(ServerPlayer player, MenuProvider provider, AbstractContainerMenu menu);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return advancements; }
    @Override public GameType gameMode() { return gameMode.getGameModeForPlayer(); }
    public boolean setGameMode(GameType mode) { return gameMode.changeGameModeForPlayer(mode); }

    /** Closes the current menu, then opens the provider's menu as containerMenu. */
    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuListener.opened(this, provider, menu);
        return OptionalInt.of(containerCounter);
    }

    @Override public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /** Entity use: Fabric's UseEntityCallback first, then the entity's own interaction. */
    @Override public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(this, level(), hand, entity, null);
        return result != InteractionResult.PASS ? result : super.interactOn(entity, hand);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) sendOverlayMessage(message); else sendSystemMessage(message);
    }

    /** Moves the player into the transition's level (leaving the old one) at its position, then runs its post step. */
    public ServerPlayer teleport(TeleportTransition transition) {
        setLevel(transition.newLevel());
        snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.deltaMovement());
        transition.newLevel().addFreshEntity(this);
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public ServerRecipeBook getRecipeBook() { return recipeBook; }

    /** Unlocks those of the recipes that the server's recipe manager holds; how many were new. */
    public int awardRecipesByKey(Collection<ResourceKey<Recipe<?>>> recipes) {
        int added = 0;
        for (ResourceKey<Recipe<?>> recipe : recipes) if (server.getRecipeManager().byKey(recipe).isPresent() && recipeBook.add(recipe)) added++;
        return added;
    }

    /**
     * Ticks every stack in the inventory (with its equipment slot when worn or held, else null), then
     * keeps the open menu's client copy in step and closes a menu that is no longer valid.
     */
    @Override public void tick() {
        super.tick();
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            EquipmentSlot slot = i == getInventory().getSelectedSlot() ? EquipmentSlot.MAINHAND : null;
            for (EquipmentSlot worn : EquipmentSlot.values()) if (worn.getIndex() == i) slot = worn;
            if (!stack.isEmpty()) stack.getItem().inventoryTick(stack, level(), this, slot);
        }
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }
}
