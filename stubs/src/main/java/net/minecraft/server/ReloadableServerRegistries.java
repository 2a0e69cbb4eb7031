// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /** The loot tables read from data: a missing table is LootTable.EMPTY. */
    public static class Holder {
        public LootTable getLootTable(ResourceKey<LootTable> key) { return LootTable.byKey(key); }
    }
}
