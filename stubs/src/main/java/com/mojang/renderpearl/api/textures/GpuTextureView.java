// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
