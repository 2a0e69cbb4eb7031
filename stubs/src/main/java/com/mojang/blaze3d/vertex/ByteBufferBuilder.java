// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.vertex;

/** Memory for vertices; plain. */
public class ByteBufferBuilder implements AutoCloseable {
    /**
     * Allocates nothing here and ignores the capacity.
     */
    public ByteBufferBuilder(int capacity) { }

    @Override public void close() { }
}
