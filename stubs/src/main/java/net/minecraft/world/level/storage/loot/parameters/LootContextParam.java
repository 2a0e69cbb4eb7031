// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot.parameters;

/** Names a value of type T handed to a loot roll. */
public final class LootContextParam<T> {
}
