// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** Draw commands; plain. */
public class RenderPass implements AutoCloseable {
    /**
     * Empty here, so nothing draws; Minecraft's render pass sends these commands to the GPU.
     */
    public void setPipeline(RenderPipeline pipeline) { }
    public void setUniform(String name, GpuBufferSlice value) { }
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) { }
    public void setIndexBuffer(GpuBuffer buffer, RenderSystem.IndexType type) { }
    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) { }
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) { }

    @Override public void close() { }
}
