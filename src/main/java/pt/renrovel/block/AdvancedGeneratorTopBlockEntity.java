/*
 * Acts as the upper, hopper-facing block of a two-block generator whose inventory and logic live
 * in the CombustionGeneratorBlockEntity directly below. Every container call resolves that base
 * again through base() and forwards to it. When the base cannot be resolved, the container reports
 * zero slots, empty stacks and refuses insertion. A server tick replaces this block with air once
 * the structure below is incomplete. Removing this block destroys the base, and the player stored
 * by recordPlayerBreak decides whether the base drops.
 */
package pt.renrovel.block;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.RenroVel;

/** Holder fisico do slot do gerador. A logica pertence a entidade da base. */
public final class AdvancedGeneratorTopBlockEntity extends BlockEntity implements WorldlyContainer {
    /**
     * Null unless recordPlayerBreak was called; preRemoveSideEffects treats null as "let the base
     * drop".
     */
    private Player breakingPlayer;

    public AdvancedGeneratorTopBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.ADVANCED_GENERATOR_TOP_ENTITY, pos, state);
    }

    /** Guarda o jogador que quebra o bloco para decidir o drop da base. */
    public void recordPlayerBreak(Player player) {
        breakingPlayer = player;
    }

    /**
     * Returns null when there is no level, this entity is removed, its chunk is unloaded, it is no
     * longer the entity registered at its own position, or the structure rooted one block below is
     * incomplete; only then is the base looked up from this position.
     */
    private CombustionGeneratorBlockEntity base() {
        return level == null || isRemoved() || !level.hasChunkAt(worldPosition) ||
                level.getBlockEntity(worldPosition) != this ||
                !AdvancedGeneratorStructure.complete(level, worldPosition.below())
                ? null : AdvancedGeneratorStructure.base(level, worldPosition);
    }

    /** Ponte para o Transfer API do combustivel da base. */
    public Storage<ItemVariant> fuelStorage() {
        CombustionGeneratorBlockEntity base = base();
        // Null when no base resolves, so callers of this Transfer API bridge must handle null.
        return base == null ? null : base.fuelStorage();
    }

    /** Remove o holder se a estrutura da base deixar de estar completa. */
    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  AdvancedGeneratorTopBlockEntity top) {
        // Requires the base chunk to be loaded, so an unloaded base never counts as a broken
        // structure and the holder survives chunk unloads.
        if (!level.isClientSide() && level.hasChunkAt(pos.below()) &&
                !AdvancedGeneratorStructure.complete(level, pos.below())) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Zero slots without a base, so automation sees no inventory at all.
     */
    @Override public int getContainerSize() {
        CombustionGeneratorBlockEntity base = base(); return base == null ? 0 : base.getContainerSize();
    }
    @Override public boolean isEmpty() {
        CombustionGeneratorBlockEntity base = base(); return base == null || base.isEmpty();
    }
    @Override public ItemStack getItem(int slot) {
        CombustionGeneratorBlockEntity base = base(); return base == null ? ItemStack.EMPTY : base.getItem(slot);
    }
    @Override public ItemStack removeItem(int slot, int amount) {
        CombustionGeneratorBlockEntity base = base();
        return base == null ? ItemStack.EMPTY : base.removeItem(slot, amount);
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        CombustionGeneratorBlockEntity base = base();
        return base == null ? ItemStack.EMPTY : base.removeItemNoUpdate(slot);
    }
    @Override public void setItem(int slot, ItemStack stack) {
        CombustionGeneratorBlockEntity base = base(); if (base != null) base.setItem(slot, stack);
    }
    /**
     * Marks this entity dirty and then the base, since the stored items actually belong to the
     * base.
     */
    @Override public void setChanged() {
        super.setChanged();
        CombustionGeneratorBlockEntity base = base(); if (base != null) base.setChanged();
    }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        CombustionGeneratorBlockEntity base = base();
        // Only slot 0 and only stacks the base accepts as fuel; canPlaceItemThroughFace reuses
        // this rule for every face.
        return base != null && slot == 0 && base.acceptsFuel(stack);
    }
    @Override public boolean stillValid(Player player) {
        CombustionGeneratorBlockEntity base = base();
        return base != null && base.stillValid(player);
    }
    @Override public void clearContent() {
        CombustionGeneratorBlockEntity base = base(); if (base != null) base.clearContent();
    }
    @Override public int[] getSlotsForFace(Direction face) {
        // Slot 0 is exposed on all faces while the base resolves, and no slot otherwise.
        return base() == null ? new int[0] : new int[] {0};
    }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face) {
        return canPlaceItem(slot, stack);
    }
    /**
     * Extraction is refused on every face, so automation can only insert fuel here.
     */
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) { return false; }

    /**
     * Runs only on the server with the base chunk loaded, and skips destruction while the base
     * reports it is dismantling or its state does not match this block's old state.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        if (level == null || level.isClientSide() || !level.hasChunkAt(pos.below())) return;
        if (level.getBlockEntity(pos.below()) instanceof CombustionGeneratorBlockEntity base &&
                !base.isDismantling() &&
                AdvancedGeneratorStructure.matches(level.getBlockState(pos.below()), oldState)) {
            // Reads as null OR (not creative AND correct tool): a creative player gives no drop, a
            // survival player with the wrong tool gives no drop, and an unrecorded breaker always
            // gives a drop.
            boolean drop = breakingPlayer == null || !breakingPlayer.getAbilities().instabuild &&
                    breakingPlayer.hasCorrectToolForDrops(level.getBlockState(pos.below()));
            // The recorded player, possibly null, is passed as the breaking entity.
            level.destroyBlock(pos.below(), drop, breakingPlayer);
        }
    }
}
