/*
 * Renders the quantum furnace's animated chamber from raw vertex data. The constructor loads one
 * JSON file per tier (1 to 3) into lists of meshes. `extractRenderState` copies tier, facing, the
 * active flag and an animation clock from the block entity. `submit` turns the whole model to face
 * the block's direction, then moves each mesh about its pivot: a scale pulse for `heat_core`, a
 * spin for the others. It then picks active or idle vertices, applies glow lighting while working,
 * and emits the vertices through custom geometry.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.IOException;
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumFurnaceBlock;
import pt.renrovel.block.QuantumFurnaceBlockEntity;

public final class FurnaceRenderer implements BlockEntityRenderer<QuantumFurnaceBlockEntity,
        FurnaceRenderer.State> {
    public static final class State extends BlockEntityRenderState {
        /**
         * Ranges from 1 to 3 and is used minus one as an index into `tiers` and `TEXTURES`.
         */
        int tier;
        int yaw;
        boolean working;
        double clock;
    }

    /**
     * Vertex arrays are flat, 8 floats per vertex: position x, y, z; texture u, v; normal x, y, z.
     * When a group has no `idle_vertices`, `idle` is the same array as `active`.
     */
    private record Mesh(String bone, boolean glow, float[] pivot, float[] active, float[] idle) {}

    /**
     * Filled in tier order, so index 0 holds tier 1.
     */
    private final List<List<Mesh>> tiers = new ArrayList<>();
    private static final Identifier[] TEXTURES = {
            RenroVel.id("textures/block/quantum_resonator.png"),
            RenroVel.id("textures/block/industrial_furnace.png"),
            RenroVel.id("textures/block/advanced_furnace.png")
    };

    public FurnaceRenderer(BlockEntityRendererProvider.Context context) {
        // A load failure in any tier becomes an `IllegalStateException`, so the renderer cannot be
        // built with partial geometry.
        for (int tier = 1; tier <= 3; tier++) {
            var meshes = new ArrayList<Mesh>();
            try (var reader = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(RenroVel.id("geometry/furnace_tier" + tier + ".json"))
                    .openAsReader()) {
                for (var element : JsonParser.parseReader(reader).getAsJsonObject()
                        .getAsJsonArray("groups")) {
                    var group = element.getAsJsonObject();
                    float[] active = values(group.getAsJsonArray("vertices"));
                    meshes.add(new Mesh(group.get("bone").getAsString(), group.get("glow").getAsBoolean(),
                            values(group.getAsJsonArray("pivot")), active,
                            group.has("idle_vertices") ? values(group.getAsJsonArray("idle_vertices")) : active));
                }
            } catch (IOException | RuntimeException error) {
                throw new IllegalStateException("Unable to load furnace chamber geometry", error);
            }
            this.tiers.add(List.copyOf(meshes));
        }
    }

    private static float[] values(JsonArray array) {
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
        return result;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(QuantumFurnaceBlockEntity furnace, State state,
            float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderer.super.extractRenderState(furnace, state, partialTick, camera, breaking);
        BlockState block = furnace.getBlockState();
        state.tier = block.getValue(QuantumFurnaceBlock.TIER);
        state.working = block.getValue(QuantumFurnaceBlock.ACTIVE);
        state.clock = furnace.clientAnimation(partialTick);
        // Degrees per facing; north and any other value give 0.
        state.yaw = switch (block.getValue(QuantumFurnaceBlock.FACING)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        pose.pushPose();
        pose.translate(0.5D, 0.0D, 0.5D);
        // Rotating between the two translations turns the model about the block's vertical centre
        // line instead of its corner.
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-0.5D, 0.0D, -0.5D);
        for (Mesh mesh : this.tiers.get(state.tier - 1)) {
            pose.pushPose();
            float[] pivot = mesh.pivot();
            pose.translate(pivot[0], pivot[1], pivot[2]);
            if (mesh.bone().equals("heat_core")) {
                // A triangle wave over 40 clock units scales the core between 1.0 and 0.96. For
                // example, cycle 10 gives 0.98, cycle 20 gives 0.96, and cycle 30 gives 2 − 1.5 =
                // 0.5, which yields 0.98 again.
                double cycle = state.clock % 40.0D;
                float pulse = (float) (1.0D - 0.04D * (cycle / 20.0D > 1.0D
                        ? 2.0D - cycle / 20.0D : cycle / 20.0D));
                pose.scale(pulse, pulse, pulse);
            } else {
                // The spin is 3 degrees per clock unit, and the clock wraps at 120 so the angle
                // wraps at exactly 360 without a jump; for example, clock 130 gives 30 degrees.
                // `upper_ring` turns the opposite way.
                pose.rotateDegrees(Axis.YP,
                        (float) ((state.clock % 120.0D) * 3.0D * (mesh.bone().equals("upper_ring") ? -1 : 1)));
            }
            pose.translate(-pivot[0], -pivot[1], -pivot[2]);
            // While the furnace is working, glow meshes ignore the block's own light and use a
            // fixed light value. Their brightness follows a cosine with a 40-unit period, between
            // 0.8 and 1.0 of 255: clock 0 gives 255, clock 20 gives 204.
            int light = mesh.glow() && state.working ? 15728880 : state.lightCoords;
            int brightness = mesh.glow() && state.working
                    ? (int) ((0.90D + 0.10D * Math.cos(state.clock * Math.PI / 20.0D)) * 255.0D) : 255;
            // Packs an opaque grey, with the same brightness in red, green and blue.
            int color = 0xFF000000 | (brightness << 16) | (brightness << 8) | brightness;
            float[] vertices = state.working ? mesh.active() : mesh.idle();
            queue.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURES[state.tier - 1]), (last, buffer) -> {
                // Steps one vertex at a time, so the array length must be a multiple of eight.
                for (int i = 0; i < vertices.length; i += 8) {
                    buffer.addVertex(last, vertices[i], vertices[i + 1], vertices[i + 2])
                            .setColor(color)
                            .setUv(vertices[i + 3], vertices[i + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(last, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                }
            });
            pose.popPose();
        }
        pose.popPose();
    }

    public int getViewDistance() {
        return 64;
    }
}
