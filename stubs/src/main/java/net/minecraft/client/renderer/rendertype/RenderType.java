// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.rendertype;

/** How submitted geometry is drawn; plain. */
public class RenderType {
}
