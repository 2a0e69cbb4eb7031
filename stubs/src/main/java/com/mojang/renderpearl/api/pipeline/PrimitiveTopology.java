// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { QUADS, TRIANGLE_FAN }
