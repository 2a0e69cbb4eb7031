// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.renderpearl.api.buffers;

public class GpuBuffer implements AutoCloseable {
    public GpuBufferSlice slice() { return new GpuBufferSlice(); }

    @Override public void close() { }
}
