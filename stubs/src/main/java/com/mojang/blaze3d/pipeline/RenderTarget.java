// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView color = new GpuTextureView(), depth = new GpuTextureView();

    public GpuTextureView getColorTextureView() { return color; }
    public GpuTextureView getDepthTextureView() { return depth; }
}
