// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;

/** Extracts the sky state each frame and draws it; the stand-in's own sky draws nothing (mixins hook both). */
public class SkyRenderer {
    private final RenderTarget renderTarget;

    public SkyRenderer(RenderTarget renderTarget) { this.renderTarget = renderTarget; }

    /**
     * Leaves the state unfilled, while Minecraft fills in the sky colour and the sun and moon
     * angles.
     */
    public void extractRenderState(ClientLevel level, float partialTick, Camera camera, SkyRenderState state) { }

    public void render(GpuBufferSlice fog, SkyRenderState state) { }
}
