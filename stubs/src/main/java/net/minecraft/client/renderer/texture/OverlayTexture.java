// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0xA0000;

    private OverlayTexture() {}
}
