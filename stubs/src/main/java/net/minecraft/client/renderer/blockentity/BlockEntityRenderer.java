// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Extracts a block entity into a render state each frame, then submits it for drawing. */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    /** Full block and sky light, as the stand-in keeps no light levels. */
    int FULL_BRIGHT = 0xF000F0;

    S createRenderState();

    /** Fills the common part: position, block state and light. */
    default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        // Minecraft reads this from the level's light at the block instead.
        state.lightCoords = FULL_BRIGHT;
    }

    default void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) { }

    default boolean shouldRenderOffScreen() { return false; }

    default int getViewDistance() { return 64; }
}
