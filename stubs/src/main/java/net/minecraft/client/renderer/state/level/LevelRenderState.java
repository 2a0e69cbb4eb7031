// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.state.level;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;

/** What the level renderer extracted for a frame, plus data mods attach by key. */
public class LevelRenderState extends FabricRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
