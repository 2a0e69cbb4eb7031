// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY, IMMOVEABLE, POPPED }
