/*
 * Block entity renderer for the magma crucible. It draws the model from vertex groups that the
 * constructor reads once from a JSON resource. extractRenderState copies the facing, animation
 * phase, melt fill ratio and active flag from the block entity into State, and submit reads only
 * State. submit turns the whole model to the facing, skips or moves each group by its bone name,
 * and queues each group as custom geometry with its own texture.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.fluid.MagmaBlock;
import pt.renrovel.fluid.MagmaBlockEntity;

/** Renders the crucible from JSON vertex groups, animating the shaft, stone and melt bones. */
public final class MagmaRenderer implements BlockEntityRenderer<MagmaBlockEntity, MagmaRenderer.State> {
    /**
     * Per-frame snapshot filled by extractRenderState and read by submit.
     */
    public static final class State extends BlockEntityRenderState {
        int yaw;
        double phase;
        double fill;
        boolean active;
    }

    /**
     * One JSON group: its bone name and a flat vertex array that submit reads as 8 floats per
     * vertex (position, UV, then normal).
     */
    private record Mesh(String bone, float[] vertices) {
    }

    private final List<Mesh> meshes = new ArrayList<>();

    public MagmaRenderer(BlockEntityRendererProvider.Context context) {
        // Loads on construction. Any failure, including a missing resource or a malformed group,
        // is rethrown as IllegalStateException, so the renderer cannot be built without its
        // geometry.
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/magma_crucible.json")).openAsReader()) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("groups")) {
                JsonObject object = element.getAsJsonObject();
                JsonArray source = object.getAsJsonArray("vertices");
                float[] vertices = new float[source.size()];
                for (int index = 0; index < vertices.length; index++) {
                    vertices[index] = source.get(index).getAsFloat();
                }
                meshes.add(new Mesh(object.get("bone").getAsString(), vertices));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Magma geometry unavailable", exception);
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            MagmaBlockEntity block,
            State state,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay crumbling
    ) {
        BlockEntityRenderer.super.extractRenderState(
                block, state, partialTicks, cameraPosition, crumbling);
        // Maps the facing to quarter turns. NORTH and any value not listed give 0.
        state.yaw = switch (block.getBlockState().getValue(MagmaBlock.FACING)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
        state.phase = block.phase(partialTicks);
        // Lava amount as a fraction of capacity, clamped to 0..1 so an overfull tank reads as 1.
        state.fill = Math.clamp((double) block.lava().amount / block.fluidCapacity(), 0D, 1D);
        state.active = block.getBlockState().getValue(MagmaBlock.ACTIVE);
    }

    @Override
    public void submit(
            State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera
    ) {
        // Rotates about the block centre on Y. The outer push and pop keep the turn local to this
        // block.
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-0.5, 0.0, -0.5);

        for (Mesh mesh : meshes) {
            String bone = mesh.bone;
            // Melt is drawn when there is any fill or the crucible is active; the input stone is
            // drawn only while active.
            if (bone.equals("melt") && state.fill == 0.0 && !state.active) {
                continue;
            }
            if (bone.equals("stone_in") && !state.active) {
                continue;
            }
            // An inner push and pop keep each bone's motion to its own mesh.
            pose.pushPose();
            if (bone.equals("shaft")) {
                // Spins 9 degrees per phase unit about a vertical axis through the centre at
                // height 6/16. Phase 50 gives 450 % 360 = 90 degrees.
                pose.translate(0.5, 6.0 / 16.0, 0.5);
                pose.rotateDegrees(Axis.YP, (float) (state.phase * 9.0 % 360.0));
                pose.translate(-0.5, -6.0 / 16.0, -0.5);
            }
            if (bone.equals("stone_in")) {
                // Sinks up to 3/16 of a block over each 40-unit cycle, then jumps back. Phase 20
                // gives 0.5 * 3/16 = 1.5/16 down.
                pose.translate(0.0, -(state.phase % 40.0) / 40.0 * 3.0 / 16.0, 0.0);
            }
            if (bone.equals("melt")) {
                // Lowers the melt by the empty share of 2/16, with fill floored at 0.2. Fill 0.5
                // gives 1/16 down, and an empty active crucible still sits 1.6/16 down.
                pose.translate(0.0, -(1.0 - Math.max(0.2, state.fill)) * 2.0 / 16.0, 0.0);
            }
            boolean fluid = bone.equals("melt");
            boolean stone = bone.equals("stone_in");
            Identifier texture = fluid ? Identifier.withDefaultNamespace("textures/block/lava_still.png")
                    : stone ? Identifier.withDefaultNamespace("textures/block/cobblestone.png")
                    : RenroVel.id("textures/block/quantum_nexus.png");
            // The lava texture holds 20 frames stacked vertically, so v is shifted by the frame
            // number and divided by 20. The frame changes every 2 phase units: phase 45 gives 22 %
            // 20 = frame 2.
            float frames = fluid ? 20f : 1f;
            float frame = fluid ? (int) (state.phase / 2D) % 20 : 0f;
            // Melt uses a fixed full-bright light value, so it glows regardless of block light.
            // Other bones use the sampled light.
            int light = fluid ? 0x00f000f0 : state.lightCoords;
            float[] vertices = mesh.vertices;
            queue.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (matrices, consumer) -> {
                // Steps 8 floats per vertex, so the vertex array is expected to hold a multiple of
                // 8 values.
                for (int index = 0; index < vertices.length; index += 8) {
                    consumer.addVertex(matrices, vertices[index], vertices[index + 1],
                                    vertices[index + 2]).setColor(0xffffffff)
                            .setUv(vertices[index + 3], (vertices[index + 4] + frame) / frames)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(matrices, vertices[index + 5], vertices[index + 6],
                                    vertices[index + 7]);
                }
            });
            pose.popPose();
        }
        pose.popPose();
    }
}
