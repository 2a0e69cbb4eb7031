// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

/** How an entity is created: the reason, and whether it is a virtual (never added) instance. */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean virtual) {
}
