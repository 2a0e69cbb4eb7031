// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
