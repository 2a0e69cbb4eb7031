// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final DrawState drawState;

    MeshData(DrawState drawState) { this.drawState = drawState; }

    public DrawState drawState() { return drawState; }
    /**
     * Always empty here, whereas Minecraft returns the built vertex bytes.
     */
    public ByteBuffer vertexBuffer() { return ByteBuffer.allocate(0); }

    @Override public void close() { }

    public record DrawState(int vertexCount, int indexCount) { }
}
