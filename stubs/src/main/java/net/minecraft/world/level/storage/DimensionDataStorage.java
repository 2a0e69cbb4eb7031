// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** A level's saved data by id: created on first request and kept for the server's life. */
public class DimensionDataStorage {
    private final Map<Identifier, SavedData> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        // Never reads a saved file first, as Minecraft does.
        return (T) data.computeIfAbsent(type.id(), id -> type.constructor().get());
    }
}
