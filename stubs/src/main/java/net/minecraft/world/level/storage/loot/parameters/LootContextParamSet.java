// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot.parameters;

/** The kind of a loot roll (entity, fishing, ...). */
public final class LootContextParamSet {
}
