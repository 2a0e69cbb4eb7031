/*
 * Loads bone-tagged vertex groups from a JSON geometry resource once, when the renderer is built,
 * and redraws them every frame. extractRenderState copies the block's facing, ACTIVE flag and
 * animation clock into a State, and submit then reads only that State and the loaded meshes.
 * Meshes tagged as glowing are drawn at full brightness while the block is active. Each mesh is
 * shifted sideways by an amount that follows a 40-tick cycle of the clock.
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
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.crafting.AssemblerBlockEntity;

/** Animates the Assembler arms and emissive parts from the geometry resource. */
public final class AssemblerRenderer
        implements BlockEntityRenderer<AssemblerBlockEntity, AssemblerRenderer.State> {
    /**
     * Per-frame snapshot filled by extractRenderState: yaw in degrees, the ACTIVE property, and
     * the interpolated clock.
     */
    public static final class State extends BlockEntityRenderState {
        int yaw;
        boolean active;
        double clock;
    }

    /**
     * The vertices array is flat, with 8 floats per vertex in the order submit reads them:
     * position x, y, z, then u, v, then normal x, y, z.
     */
    private record Mesh(String bone, boolean glow, float[] vertices) {
    }

    private final List<Mesh> meshes = new ArrayList<>();

    /**
     * Any failure here, such as a missing resource, a missing key or a non-numeric entry, is
     * rethrown as IllegalStateException, so the renderer is never built without geometry.
     */
    public AssemblerRenderer(BlockEntityRendererProvider.Context context) {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/quantum_assembler.json")).openAsReader()) {
            var groups = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups");
            for (JsonElement element : groups) {
                JsonObject group = element.getAsJsonObject();
                JsonArray encoded = group.getAsJsonArray("vertices");
                float[] vertices = new float[encoded.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = encoded.get(i).getAsFloat();
                }
                meshes.add(new Mesh(group.get("bone").getAsString(), group.get("glow").getAsBoolean(), vertices));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Assembler arm geometry", e);
        }
    }

    @Override public State createRenderState() {
        return new State();
    }

    @Override public void extractRenderState(AssemblerBlockEntity blockEntity, State state, float delta, Vec3 camera,
                                             ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, delta, camera, overlay);
        state.active = blockEntity.getBlockState().getValue(AssemblerBlock.ACTIVE);
        state.clock = blockEntity.clientAnimation(delta);
        // NORTH and any other facing fall to 0, so only the three listed sides turn the model.
        state.yaw = switch (blockEntity.getBlockState().getValue(AssemblerBlock.FACING)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    /**
     * The offset goes from 0 up to 2 pixels over ticks 0–10, back to 0 by tick 20, down to −1
     * pixel by tick 30, and back to 0 at tick 40; dividing by 16 turns pixels into block units.
     * For example, a clock of 45 gives a time of 5, which is 1 pixel, or 0.0625; a clock of 25
     * gives −0.5 pixel, or −0.03125.
     */
    public static double armOffset(double clock) {
        double time = clock % 40.0;
        double pixels = time < 10.0 ? time / 5.0
                : time < 20.0 ? (20.0 - time) / 5.0 : time < 30.0 ? -(time - 20.0) / 10.0
                : -(40.0 - time) / 10.0;
        return pixels / 16.0;
    }

    @Override public void submit(State state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera) {
        poses.pushPose();
        // Translating to the block centre, rotating, then translating back makes the yaw turn the
        // model about its own centre rather than the block corner.
        poses.translate(0.5, 0.0, 0.5);
        poses.rotateDegrees(Axis.YP, -state.yaw);
        poses.translate(-0.5, 0.0, -0.5);
        for (Mesh mesh : meshes) {
            poses.pushPose();
            // The "left_arm" bone moves toward +x and every other mesh moves the opposite way by
            // the same amount.
            poses.translate(armOffset(state.clock) * (mesh.bone.equals("left_arm") ? 1 : -1), 0.0, 0.0);
            final float[] vertices = mesh.vertices;
            // 0x00F000F0 packs maximum block and sky light into the two 16-bit halves; glowing
            // meshes use it only while active and otherwise take the world light.
            final int light = state.active && mesh.glow ? 0x00F000F0 : state.lightCoords;
            collector.submitCustomGeometry(poses,
                    RenderTypes.entityCutout(RenroVel.id("textures/block/quantum_resonator.png")), (pose, consumer) -> {
                        // The loop steps 8 floats per vertex, so a group whose length is not a
                        // multiple of 8 would read past the end.
                        for (int i = 0; i < vertices.length; i += 8) {
                            consumer.addVertex(pose, vertices[i], vertices[i + 1], vertices[i + 2])
                                    .setColor(0xFFFFFFFF).setUv(vertices[i + 3], vertices[i + 4])
                                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                                    .setNormal(pose, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                        }
                    });
            // Popping per mesh keeps each arm offset from adding onto the next mesh's offset.
            poses.popPose();
        }
        // Balances the rotation push so the caller's pose stack is returned unchanged.
        poses.popPose();
    }

    public int getViewDistance() {
        return 64;
    }
}
