/*
 * Renders the cultivator by reusing the crusher renderer's mesh loader and draw helper with one
 * mesh list per tier. extractRenderState snapshots tier, clock, fertilizer flag and bone meal
 * count from the block entity, and submit filters and moves bones from that snapshot alone.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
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
import pt.renrovel.block.QuantumCultivatorBlock;
import pt.renrovel.block.QuantumCultivatorBlockEntity;

/**
 * Renders the cultivator from per-tier meshes: the "fertilizer" bone only with a fertilizer module,
 * the "bone_meal" bone only with bone meal loaded, and the "arm" bone sweeping with the animation.
 */
public final class CultivatorRenderer implements BlockEntityRenderer<QuantumCultivatorBlockEntity, CultivatorRenderer.State> {
    /**
     * boneMeal is only tested against zero, so any positive count shows the bone_meal bone.
     */
    public static final class State extends BlockEntityRenderState { int tier; double clock; boolean fertilizer; int boneMeal; }
    private final List<List<CrusherRenderer.Mesh>> tiers = new ArrayList<>();
    private static final Identifier TEXTURE = RenroVel.id("textures/block/quantum_cultivator.png");

    public CultivatorRenderer(BlockEntityRendererProvider.Context context) {
        // The three cultivator files load here; any unreadable one makes construction throw
        // through meshes.
        for (int tier = 1; tier <= 3; tier++) tiers.add(CrusherRenderer.meshes("geometry/cultivator_tier" + tier + ".json"));
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(QuantumCultivatorBlockEntity cultivator, State state, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(cultivator, state, partial, camera, overlay);
        state.tier = cultivator.getBlockState().getValue(QuantumCultivatorBlock.TIER);
        state.clock = cultivator.clientAnimation(partial);
        state.fertilizer = cultivator.clientFertilizer();
        state.boneMeal = cultivator.clientBoneMeal();
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        for (var mesh : tiers.get(state.tier - 1)) {
            String bone = mesh.bone();
            // && binds tighter than ||, so a bone is skipped when it is fertilizer without the
            // module or bone_meal with a zero count; every other bone always draws.
            if (bone.equals("fertilizer") && !state.fertilizer || bone.equals("bone_meal") && state.boneMeal == 0) continue;
            pose.pushPose();
            // The arm sweeps 3/16 block back and forth over a 40-step cycle.
            if (bone.equals("arm")) pose.translate(Math.sin(state.clock / 40 * 2 * Math.PI) * 3 / 16, 0, 0);
            CrusherRenderer.draw(mesh, TEXTURE, state.lightCoords, pose, out);
            // Popping restores the pose, so the arm's shift does not move later meshes.
            pose.popPose();
        }
    }
}
