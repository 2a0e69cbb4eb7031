// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    /**
     * Empty pipelines here, while Minecraft's carry shaders and draw state.
     */
    public static final RenderPipeline SKY = new RenderPipeline(), STARS = new RenderPipeline();

    private RenderPipelines() {}
}
