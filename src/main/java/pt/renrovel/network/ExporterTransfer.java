/*
 * Runs one export cycle: it checks the network returned by TerminalNetwork.access, resolves the
 * block in front of the output face to an item Storage, and moves the filter item from network
 * storage into it inside one outer transaction. Sources are visited round-robin from the cursor.
 * Each source is first simulated for extraction and insertion, and then moved for real in a nested
 * transaction that commits only when both sides moved the accepted amount. Result reports a status
 * code, the amount moved, the cursor for the next cycle and counts for display.
 */
package pt.renrovel.network;

import java.util.ArrayList;

import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;

import pt.renrovel.block.InfusionPartBlockEntity;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.block.QuantumCultivatorBlockEntity;
import pt.renrovel.block.QuantumExporterBlockEntity;
import pt.renrovel.block.QuantumFurnaceBlockEntity;
import pt.renrovel.block.QuantumInfuserBlockEntity;
import pt.renrovel.block.QuantumResonatorBlockEntity;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.block.StoragePartBlockEntity;

/**
 * One exporter cycle: moves up to eight filtered items from the network into the adjacent inventory.
 * Fabric transactions perform the extraction and insertion, committing exactly the accepted amount.
 */
public final class ExporterTransfer {
    /**
     * Codes returned in Result.status; EXPORTING is the only one returned with a non-zero moved
     * count.
     */
    public static final int IDLE = 0;
    public static final int EXPORTING = 1;
    public static final int NO_ENERGY = 2;
    public static final int NO_CONTROLLER = 3;
    public static final int NO_DESTINATION = 4;
    public static final int NO_MATCH = 5;
    public static final int DESTINATION_FULL = 6;
    public static final int OVERFLOW = 7;
    public static final int NO_STORAGE = 8;
    public static final int NO_FILTER = 9;
    public static final int STOCKED = 10;

    private ExporterTransfer() {
    }

    /** @param nextCursor next preferred source slot; it advances only after a committed transfer. */
    public record Result(int status, int moved, int nextCursor, int onlineStorages,
                         int cableCount, int destinationCount) {
    }

    /**
     * Checks run in a fixed order and the first that fails decides the status; destinationCount is
     * -1 when no destination was inspected.
     */
    public static Result transfer(Level level, BlockPos controllerPos, Direction output,
                                  ItemStack filter, int maxCount, int cursor, int stockTarget) {
        // The client side never moves items.
        if (level.isClientSide()) return result(IDLE, cursor, 0, 0);
        var access = TerminalNetwork.access(level, controllerPos);
        int storages = access.storages().size();
        int cableCount = access.cableCount();
        // Network status 2 means the network is too large.
        if (access.status() == TerminalNetwork.OVERFLOW) {
            return result(OVERFLOW, cursor, storages, cableCount);
        }
        if (!access.isReady()) return result(NO_CONTROLLER, cursor, storages, cableCount);
        if (storages == 0) return result(NO_STORAGE, cursor, storages, cableCount);
        if (filter.isEmpty()) return result(NO_FILTER, cursor, storages, cableCount);

        BlockPos target = controllerPos.relative(output);
        Storage<ItemVariant> destination = destination(level, target, output.getOpposite());
        if (destination == null) return result(NO_DESTINATION, cursor, storages, cableCount);

        // The exported item is exactly the filter stack's variant, so a source only matches items
        // equal to it.
        ItemVariant variant = ItemVariant.of(filter);
        int existing = matchingCount(destination, variant);
        // With a target of 64 and 70 already present, nothing moves and STOCKED is returned.
        if (stockTarget > 0 && existing >= stockTarget) {
            return new Result(STOCKED, 0, cursor, storages, cableCount, existing);
        }
        maxCount = Math.min(maxCount, QuantumExporterBlockEntity.MAX_ITEMS);
        // After the MAX_ITEMS cap, a budget of 8 with a target of 64 and 60 present becomes 4.
        if (stockTarget > 0) maxCount = Math.min(maxCount, stockTarget - existing);
        // A stock target already reached returned STOCKED above, so this budget can only come from
        // the caller's maxCount or MAX_ITEMS.
        if (maxCount <= 0) {
            return new Result(NO_ENERGY, 0, cursor, storages, cableCount, existing);
        }
        var sources = new ArrayList<Storage<ItemVariant>>(TerminalNetwork.slots(access.storages(), Direction.DOWN));
        // Unlimited storages also offer their overflow storage as a source.
        for (var storage : access.storages()) if (storage.unlimited()) sources.add(storage.overflowStorage());
        // floorMod maps any cursor into range: 7 with five sources gives 2, and -1 gives 4.
        int offset = Math.floorMod(cursor, sources.size());
        // Without a committed move, the next cycle starts from the same source.
        int nextCursor = offset;
        int moved = 0;
        boolean sawMatchingItem = false;

        try (Transaction transaction = Transaction.openOuter()) {
            for (int i = 0; i < sources.size(); i++) {
                if (moved >= maxCount) break;
                int index = (offset + i) % sources.size();
                var source = sources.get(index);
                // Asks only for the budget still left, so the cycle never takes more than maxCount
                // in total.
                long found = StorageUtil.simulateExtract(source, variant, maxCount - moved, transaction);
                if (found == 0L) continue;
                // Lets an empty result be told apart as DESTINATION_FULL rather than NO_MATCH.
                sawMatchingItem = true;

                long accepted;
                // This nested transaction closes without a commit, so the insert is rolled back
                // and only measures how much the destination will take.
                try (Transaction simulation = transaction.openNested()) {
                    accepted = destination.insert(variant, found, simulation);
                }
                if (accepted == 0L) continue;

                try (Transaction step = transaction.openNested()) {
                    long extracted = source.extract(variant, accepted, step);
                    long inserted = destination.insert(variant, extracted, step);
                    // If either side moved a different amount, the step closes uncommitted and its
                    // changes roll back before the next source is tried.
                    if (extracted != accepted || inserted != extracted) continue;
                    step.commit();
                    moved += (int) extracted;
                    // The next cycle starts just after the last source that actually gave items.
                    nextCursor = (index + 1) % sources.size();
                }
            }
            // Closing the outer transaction without a commit rolls back everything when nothing
            // moved.
            if (moved > 0) transaction.commit();
        }

        if (moved > 0) return new Result(EXPORTING, moved, nextCursor, storages, cableCount,
                (int) java.lang.Math.min(Integer.MAX_VALUE, (long) existing + moved));
        int status = sawMatchingItem ? DESTINATION_FULL : NO_MATCH;
        return new Result(status, 0, nextCursor, storages, cableCount, existing);
    }

    private static Result result(int status, int cursor, int storages, int cables) {
        return new Result(status, 0, cursor, storages, cables, -1);
    }

    /**
     * Counts how much of the filter item the destination already holds, clamped to
     * Integer.MAX_VALUE; a resonator fuel store reports its fuel amount, and only for fuel items.
     */
    private static int matchingCount(Storage<ItemVariant> destination,
                                     ItemVariant filter) {
        if (destination instanceof ResonatorFuelStorage fuel) {
            return ResonatorFuelStorage.isFuel(filter) ? (int) fuel.getAmount() : 0;
        }
        long count = 0L;
        for (var view : destination.nonEmptyViews()) {
            if (filter.equals(view.getResource())) {
                count += java.lang.Math.min(Integer.MAX_VALUE, view.getAmount());
                // Each view adds at most Integer.MAX_VALUE, and the total stops at that value, so
                // the long never overflows and the cast stays in range.
                if (count >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
            }
        }
        return (int) count;
    }

    private static Storage<ItemVariant> destination(Level level, BlockPos pos, Direction inputFace) {
        // An unloaded target chunk, or an unloaded other half of a double chest, yields no
        // destination.
        if (!level.hasChunkAt(pos)) return null;
        var state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE
                && !level.hasChunkAt(ChestBlock.getConnectedBlockPos(pos, state))) return null;
        var entity = level.getBlockEntity(pos);
        // Infusion parts forward to their infuser's first slot.
        if (entity instanceof InfusionPartBlockEntity part) {
            var controller = part.base();
            // An infusion part without a base yields no destination.
            return controller == null ? null : ContainerStorage.of(controller, inputFace).getSlot(0);
        }
        // A removed resonator skips this branch and is rejected by the removed check below.
        if (entity instanceof QuantumResonatorBlockEntity && !entity.isRemoved()) {
            return ItemStorage.SIDED.find(level, pos, state, entity, inputFace);
        }
        // Network storage blocks and removed block entities are never destinations.
        if (entity instanceof QuantumStorageBlockEntity
                || entity instanceof StoragePartBlockEntity
                || entity != null && entity.isRemoved()) return null;
        // The Cultivator accepts nothing through its bottom face.
        if (entity instanceof QuantumCultivatorBlockEntity && inputFace == Direction.DOWN) return null;

        // These machines receive exported items only in their first slot.
        if (entity instanceof QuantumInfuserBlockEntity infuser) {
            return ContainerStorage.of(infuser, inputFace).getSlot(0);
        }
        if (entity instanceof QuantumCrusherBlockEntity crusher) {
            return ContainerStorage.of(crusher, inputFace).getSlot(0);
        }
        if (entity instanceof QuantumFurnaceBlockEntity furnace) {
            return ContainerStorage.of(furnace, inputFace).getSlot(0);
        }
        // Any other block goes through Fabric's sided item lookup, which returns null when the
        // block exposes no storage on that face.
        return ItemStorage.SIDED.find(level, pos, state, entity, inputFace);
    }
}
