// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;

/**
 * A double chest is seen here as two separate halves. Fabric API joins both halves into one
 * storage.
 */
public final class ItemStorage {
    /** Item storage of a block entity for a side; any other container is seen through ContainerStorage. */
    public static final BlockApiLookup<Storage<ItemVariant>, Direction> SIDED = new BlockApiLookup<>(
            (blockEntity, side) -> blockEntity instanceof Container container ? ContainerStorage.of(container, side) : null);

    private ItemStorage() {}
}
