/*
 * Renders the formed infuser shell from a single mesh list loaded once, with no tier selection.
 * Each frame the formed flag and the interpolated clock are copied from the block entity into
 * State, and submit draws nothing until formed is true.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumInfuserBlockEntity;

/** Draws the formed tier-3 infuser shell; its "core" bone spins with the synced animation phase. */
public final class InfuserMultiblockRenderer implements BlockEntityRenderer<QuantumInfuserBlockEntity, InfuserMultiblockRenderer.State> {
    /**
     * Written only in extractRenderState, so submit works from this copy alone.
     */
    public static final class State extends BlockEntityRenderState { boolean formed; double clock; }
    private final List<CrusherRenderer.Mesh> meshes;
    private static final Identifier TEXTURE = RenroVel.id("textures/block/advanced_infuser.png");

    public InfuserMultiblockRenderer(BlockEntityRendererProvider.Context context) {
        // One file for the whole shell; a read failure makes the constructor throw through meshes.
        meshes = CrusherRenderer.meshes("geometry/infuser_multiblock.json");
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(QuantumInfuserBlockEntity infuser, State state, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(infuser, state, partial, camera, overlay);
        state.formed = infuser.clientFormed();
        state.clock = infuser.clientAnimation(partial);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        // Unformed infusers are plain block models.
        if (!state.formed) return;
        for (var mesh : meshes) {
            pose.pushPose();
            if (mesh.bone().equals("core")) {
                pose.translate(.5, 0, .5);
                // The core turns about the vertical line through the block's centre at 4 degrees
                // per step; clock 100 gives 400 % 360 = 40 degrees.
                pose.rotateDegrees(Axis.YP, (float) (state.clock * 4 % 360));
                pose.translate(-.5, 0, -.5);
            }
            CrusherRenderer.draw(mesh, TEXTURE, state.lightCoords, pose, out);
            pose.popPose();
        }
    }

    /**
     * Returning true keeps the shell drawn when the block's own position is outside the view.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
}
