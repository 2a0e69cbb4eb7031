/*
 * Draws the Quantum Nexus from mesh groups read once from geometry/quantum_nexus.json when the
 * renderer is built. Each frame, extractRenderState copies the block entity's structure validity,
 * active flag, module mask, assembly progress, kind and four section clocks into a State, and
 * submit draws from that State and the mesh list. submit rotates by facing, skips groups whose
 * stage is not reached or whose module bit is missing, squashes partly built groups, moves named
 * bones about their pivots and emits each group's vertices as custom geometry.
 */
package pt.renrovel.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.nexus.NexusBlockEntity;
import pt.renrovel.nexus.NexusLayout;

/**
 * Animated geometry for the Quantum Nexus, loaded from a JSON mesh
 * file: parts appear with the assembly stages, module parts only when
 * their module is present, and moving bones follow the section clocks.
 */
public final class NexusRenderer implements BlockEntityRenderer<NexusBlockEntity, NexusRenderer.State> {
    /**
     * Per-frame snapshot filled by extractRenderState; clocks holds one value per section, and
     * submit's bone switch reads indices 0 to 3.
     */
    public static final class State extends BlockEntityRenderState {
        boolean visible;
        boolean active;
        int yaw;
        int mask;
        int kind;
        double assembly;
        double[] clocks = new double[4];
    }

    /**
     * A stage below zero means the group is always drawn; a mask of zero means it is not tied to
     * any module.
     */
    private record Mesh(String bone, int stage, int mask, boolean glow, float[] pivot, float[] vertices) {
    }

    private final List<Mesh> meshes = new ArrayList<>();

    public NexusRenderer(BlockEntityRendererProvider.Context context) {
        // Any failure to find, read or parse the file is rethrown as IllegalStateException, so the
        // renderer cannot be built without geometry. That includes a missing key or a pivot with
        // fewer than three entries.
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/quantum_nexus.json")).openAsReader()) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            for (var element : root.getAsJsonArray("groups")) {
                var group = element.getAsJsonObject();
                var raw = group.getAsJsonArray("vertices");
                // submit reads eight floats per vertex, so this array's length must be a multiple
                // of eight.
                float[] vertices = new float[raw.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = raw.get(i).getAsFloat();
                }
                var pivot = group.getAsJsonArray("pivot");
                meshes.add(new Mesh(
                        group.get("bone").getAsString(),
                        group.get("stage").getAsInt(),
                        group.get("mask").getAsInt(),
                        group.get("glow").getAsBoolean(),
                        new float[]{pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat()},
                        vertices));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Nexus geometry unavailable", e);
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(NexusBlockEntity nexus, State state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(nexus, state, partialTick, cameraPosition, crumbling);
        // When not visible, submit still draws groups with a negative stage but skips every staged
        // group.
        state.visible = nexus.validStructure() && nexus.assembly() > 0;
        state.active = nexus.getBlockState().getValue(AssemblerBlock.ACTIVE);
        state.mask = nexus.moduleMask();
        // Clamped to 0..ASSEMBLY_TICKS so the stage tests and the growth factor stay in range.
        state.assembly = Math.clamp(nexus.clientAssembly(partialTick), 0.0, NexusLayout.ASSEMBLY_TICKS);
        state.kind = NexusBlockEntity.kindIndex(nexus.currentKind());
        // Sampled at partialTick so bone motion moves smoothly between ticks.
        for (int i = 0; i < 4; i++) {
            state.clocks[i] = nexus.sectionClock(i, partialTick);
        }
        // Facing becomes a yaw in degrees, and any facing not listed maps to 0.
        state.yaw = switch (nexus.facing()) {
            case SOUTH -> 180;
            case EAST -> 90;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Rotate by facing around the block centre, then shift to the model origin.
        pose.translate(0.5, 0.0, 0.5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-7.5, 0.0, -0.5);
        for (Mesh mesh : meshes) {
            // A staged group appears once assembly reaches stage * 32 ticks, so a stage 2 group
            // appears at assembly 64.
            if (mesh.stage >= 0 && (!state.visible || state.assembly < mesh.stage * 32)) {
                continue;
            }
            // A module group is drawn when at least one of its mask bits is set in the state's
            // mask.
            if (mesh.mask != 0 && (state.mask & mesh.mask) == 0) {
                continue;
            }

            pose.pushPose();
            // Parts of a build stage grow vertically as assembly progresses.
            double build = mesh.stage < 0 ? 1.0
                    : Math.clamp((state.assembly - mesh.stage * 32) / 32.0, 0.0, 1.0);
            pose.scale(1.0F, (float) (0.08 + 0.92 * build), 1.0F);
            float px = mesh.pivot[0];
            float py = mesh.pivot[1];
            float pz = mesh.pivot[2];
            // Moving to the pivot, applying the bone motion and moving back makes slides and turns
            // happen about the pivot rather than the model origin.
            pose.translate(px, py, pz);
            switch (mesh.bone) {
                // The craft arms slide in opposite x directions by up to 0.25, completing one sine
                // cycle every 40 clock units.
                case "craft_left" ->
                        pose.translate(Math.sin(state.clocks[0] * Math.PI / 20.0) * 0.25, 0.0, 0.0);
                case "craft_right" ->
                        pose.translate(-Math.sin(state.clocks[0] * Math.PI / 20.0) * 0.25, 0.0, 0.0);
                // The crusher rollers turn in opposite directions about z at 18 degrees per unit,
                // a full turn every 20 units.
                case "crusher_left" ->
                        pose.rotateDegrees(Axis.ZP, (float) ((state.clocks[1] % 20.0) * 18.0));
                case "crusher_right" ->
                        pose.rotateDegrees(Axis.ZP, (float) (-(state.clocks[1] % 20.0) * 18.0));
                // The furnace halves turn in opposite directions about y at 9 degrees per unit, a
                // full turn every 40 units.
                case "furnace_lower" ->
                        pose.rotateDegrees(Axis.YP, (float) ((state.clocks[2] % 40.0) * 9.0));
                case "furnace_upper" ->
                        pose.rotateDegrees(Axis.YP, (float) (-(state.clocks[2] % 40.0) * 9.0));
                // Both infusion parts share one turn about y, a full turn every 120 units.
                case "infusion_ring", "infusion_core" ->
                        pose.rotateDegrees(Axis.YP, (float) ((state.clocks[3] % 120.0) * 3.0));
                // Any other bone name gets no motion.
                default -> {
                }
            }
            pose.translate(-px, -py, -pz);

            // Glowing groups use a fixed light value instead of the block's light, and while the
            // machine is inactive they also get a non-white tint.
            final int light = mesh.glow ? 15728880 : state.lightCoords;
            final int tint = mesh.glow && !state.active
                    ? 0xFF7096A2 : 0xFFFFFFFF;
            // The lambda can capture only effectively final locals, so the vertex array, light and
            // tint are held here.
            final float[] v = mesh.vertices;
            collector.submitCustomGeometry(pose,
                    RenderTypes.entityCutout(RenroVel.id("textures/block/quantum_nexus.png")),
                    (entry, consumer) -> {
                        // Each vertex is eight floats: x, y, z, then u, v, then the normal's x, y,
                        // z.
                        for (int i = 0; i < v.length; i += 8) {
                            consumer.addVertex(entry, v[i], v[i + 1], v[i + 2])
                                    .setColor(tint)
                                    .setUv(v[i + 3], v[i + 4])
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(light)
                                    .setNormal(entry, v[i + 5], v[i + 6], v[i + 7]);
                        }
                    });
            // Popping after each group keeps one group's scale and bone motion out of the next.
            pose.popPose();
        }
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // Returning true keeps the geometry from being culled with its own block, since submit
        // shifts the model origin 7.5 units along x.
        return true;
    }

    @Override
    public int getViewDistance() {
        // The nexus is drawn from up to 128 blocks away.
        return 128;
    }
}
