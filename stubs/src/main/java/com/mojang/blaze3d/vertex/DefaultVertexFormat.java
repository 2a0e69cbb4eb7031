// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat();

    private DefaultVertexFormat() {}
}
