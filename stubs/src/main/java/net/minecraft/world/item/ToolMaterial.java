// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

/** Only the mining speed matters here. */
public record ToolMaterial(float speed) {
    public static final ToolMaterial NETHERITE = new ToolMaterial(9.0F);
}
