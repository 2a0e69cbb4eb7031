// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;

/** A storage made of numbered slots. */
public interface SlottedStorage<T> extends Storage<T> {
    int getSlotCount();

    SingleSlotStorage<T> getSlot(int slot);

    /**
     * A fresh list is built on each call here. Fabric API returns a live view.
     */
    default List<SingleSlotStorage<T>> getSlots() {
        List<SingleSlotStorage<T>> slots = new ArrayList<>();
        for (int i = 0; i < getSlotCount(); i++) slots.add(getSlot(i));
        return slots;
    }
}
