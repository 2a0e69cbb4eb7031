// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

/** Counts the vertices written; quads need six indices per four vertices. */
public class BufferBuilder implements VertexConsumer {
    private final PrimitiveTopology topology;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder memory, PrimitiveTopology topology, VertexFormat format) { this.topology = topology; }

    /**
     * Only counts the vertex and drops its position, unlike Minecraft, which writes it into
     * memory.
     */
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(new MeshData.DrawState(vertices, topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices));
    }
}
