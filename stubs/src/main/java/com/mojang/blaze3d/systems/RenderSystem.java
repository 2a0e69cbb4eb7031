// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/** The GPU side; plain: nothing reaches a GPU. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    /**
     * Returns the pipeline unchanged, while Minecraft compiles it on the device.
     */
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return pipeline; }
    /**
     * Binds nothing here, unlike Minecraft.
     */
    public static void bindDefaultUniforms(RenderPass pass) { }
    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    public static void setShaderFog(GpuBufferSlice fog) { }
    /**
     * Always the identity matrix here, unlike Minecraft's copy of the current model-view matrix.
     */
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(); }
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) { return new AutoStorageIndexBuffer(); }

    public static class AutoStorageIndexBuffer {
        public GpuBuffer getBuffer(int indexCount) { return new GpuBuffer(); }
        public IndexType type() { return IndexType.INT; }
    }

    public enum IndexType { SHORT, INT }

    public static class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc color) { return new GpuBufferSlice(); }
    }
}
