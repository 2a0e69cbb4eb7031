// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.item.base.SingleStackStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Where an item lives while an item API works on it: a main slot (hand or cursor) plus the
 * player's inventory for what no longer fits there. Overflow reaches the inventory once the
 * outermost transaction commits.
 */
public final class ContainerItemContext {
    private final SingleSlotStorage<ItemVariant> main;
    private final Overflow overflow;

    private ContainerItemContext(SingleSlotStorage<ItemVariant> main, Player player) {
        this.main = main;
        this.overflow = new Overflow(player);
    }

    public static ContainerItemContext ofPlayerHand(Player player, InteractionHand hand) {
        return new ContainerItemContext(new StackSlot(() -> player.getItemInHand(hand), stack -> player.setItemInHand(hand, stack)), player);
    }

    public static ContainerItemContext ofPlayerCursor(Player player, AbstractContainerMenu menu) {
        return new ContainerItemContext(new StackSlot(menu::getCarried, menu::setCarried), player);
    }

    /** A player with infinite materials works on a copy: the hand keeps its item and nothing is added. */
    public static ContainerItemContext forPlayerInteraction(Player player, InteractionHand hand) {
        if (!player.hasInfiniteMaterials()) return ofPlayerHand(player, hand);
        ItemStack[] copy = {player.getItemInHand(hand).copy()};
        // Overflow from a player with infinite materials is thrown away here, since no player is
        // passed. Fabric API instead adds an overflowed item to the player's inventory when the
        // inventory holds none of it yet.
        return new ContainerItemContext(new StackSlot(() -> copy[0], stack -> copy[0] = stack), null);
    }

    public ItemVariant getItemVariant() { return main.getResource(); }

    public long getAmount() { return main.getAmount(); }

    /** Swaps up to maxAmount of the held item for newVariant; returns how many were swapped. */
    public long exchange(ItemVariant newVariant, long maxAmount, TransactionContext transaction) {
        StoragePreconditions.notBlankNotNegative(newVariant, maxAmount);
        if (main.isResourceBlank()) return 0;
        try (Transaction nested = transaction.openNested()) {
            long extracted = main.extract(main.getResource(), maxAmount, nested);
            long rest = extracted - main.insert(newVariant, extracted, nested);
            if (rest > 0) overflow.add(newVariant.toStack((int) rest), nested);
            nested.commit();
            return extracted;
        }
    }

    public <A> A find(ItemApiLookup<A, ContainerItemContext> lookup) {
        return main.isResourceBlank() ? null : lookup.find(main.getResource().toStack((int) main.getAmount()), this);
    }

    private static final class StackSlot extends SingleStackStorage {
        private final Supplier<ItemStack> get;
        private final Consumer<ItemStack> set;

        StackSlot(Supplier<ItemStack> get, Consumer<ItemStack> set) {
            this.get = get;
            this.set = set;
        }

        @Override protected ItemStack getStack() { return get.get(); }

        @Override protected void setStack(ItemStack stack) { set.accept(stack); }
    }

    private static final class Overflow extends SnapshotParticipant<Integer> {
        private final Player player;
        private final List<ItemStack> pending = new ArrayList<>();

        Overflow(Player player) { this.player = player; }

        void add(ItemStack stack, TransactionContext transaction) {
            updateSnapshots(transaction);
            pending.add(stack);
        }

        @Override protected Integer createSnapshot() { return pending.size(); }

        @Override protected void readSnapshot(Integer size) { pending.subList(size, pending.size()).clear(); }

        @Override protected void onFinalCommit() {
            if (player != null) pending.forEach(stack -> player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY));
            pending.clear();
        }
    }
}
