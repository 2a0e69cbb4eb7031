// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

/**
 * Minecraft's enum has many more values.
 */
public enum EntitySpawnReason { NATURAL, COMMAND, EVENT, SPAWN_ITEM_USE, LOAD }
