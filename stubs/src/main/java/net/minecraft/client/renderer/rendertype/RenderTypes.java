// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    /**
     * All factories return this one type and ignore the texture, while Minecraft makes a type for
     * each texture.
     */
    private static final RenderType PLAIN = new RenderType();

    private RenderTypes() {}

    public static RenderType entityCutout(Identifier texture) { return PLAIN; }
    public static RenderType entityTranslucent(Identifier texture) { return PLAIN; }
    public static RenderType armorCutoutNoCull(Identifier texture) { return PLAIN; }
    public static RenderType eyes(Identifier texture) { return PLAIN; }
    public static RenderType beaconBeam(Identifier texture, boolean translucent) { return PLAIN; }
    public static RenderType lightning() { return PLAIN; }
    public static RenderType linesTranslucentNoDepthWrite() { return PLAIN; }
}
