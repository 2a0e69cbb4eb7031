// Stand-in for Team Reborn Energy: written from this mod's calls; not the real class.
package team.reborn.energy.api;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;

/** Energy that moves inside a transaction, like any other storage. */
public interface EnergyStorage {
    BlockApiLookup<EnergyStorage, Direction> SIDED = new BlockApiLookup<>((blockEntity, side) -> null);
    ItemApiLookup<EnergyStorage, ContainerItemContext> ITEM = new ItemApiLookup<>((stack, context) -> null);

    default boolean supportsInsertion() { return true; }

    long insert(long maxAmount, TransactionContext transaction);

    default boolean supportsExtraction() { return true; }

    long extract(long maxAmount, TransactionContext transaction);

    long getAmount();

    long getCapacity();
}
