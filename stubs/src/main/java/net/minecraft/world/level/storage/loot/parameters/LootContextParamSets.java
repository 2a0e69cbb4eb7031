// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSets {
    /**
     * These sets are empty and list no required or optional parameters, unlike Minecraft's.
     */
    public static final LootContextParamSet ENTITY = new LootContextParamSet();
    public static final LootContextParamSet FISHING = new LootContextParamSet();
    public static final LootContextParamSet BLOCK = new LootContextParamSet();
}
