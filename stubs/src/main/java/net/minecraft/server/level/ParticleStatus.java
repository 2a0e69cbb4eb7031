// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server.level;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
