/*
 * Draws the quantum controller block entity from mesh groups loaded once per tier out of JSON
 * geometry resources when the renderer is built. Each frame, extractRenderState copies tier,
 * module mask, alarm level, online flag, animation angle, game time and facing into a State, and
 * submit then reads only that State and the preloaded meshes. Meshes are filtered by module mask
 * and online flag, spun around their pivot according to bone name, tinted by alarm level, and
 * drawn full-bright when glowing and online.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.io.BufferedReader;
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
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumControllerBlock;
import pt.renrovel.block.QuantumControllerBlockEntity;

public final class ControllerRenderer implements BlockEntityRenderer<QuantumControllerBlockEntity, ControllerRenderer.State> {
    /**
     * Filled by extractRenderState before submit reads it; tier is expected to be 1 to 3 because
     * it indexes both the tier list and TEXTURES after subtracting one.
     */
    public static final class State extends BlockEntityRenderState {
        int tier;
        int yaw;
        int mask;
        int alarm;
        boolean online;
        double degrees;
        double worldClock;
    }

    /**
     * A mask of 0 means the group is always drawn; pivot holds x, y, z, and vertices is a flat
     * array of 8 floats per vertex.
     */
    private record Mesh(String bone, int mask, boolean glow, float[] pivot, float[] vertices) {}
    /**
     * Index 0 holds tier 1 and index 2 holds tier 3, matching the loading loop order.
     */
    private final List<List<Mesh>> tiers = new ArrayList<>();
    private static final Identifier[] TEXTURES = {
        RenroVel.id("textures/block/quantum_resonator.png"),
        RenroVel.id("textures/block/industrial_controller.png"),
        RenroVel.id("textures/block/advanced_controller.png")
    };

    public ControllerRenderer(BlockEntityRendererProvider.Context context) {
        for (int tier = 1; tier <= 3; tier++) {
            List<Mesh> meshes = new ArrayList<>();
            // An absent resource, malformed JSON, a missing key or a non-numeric value all end in
            // IllegalStateException, so the renderer is never built with a partial tier.
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(RenroVel.id("geometry/controller_tier" + tier + ".json"))
                    .openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement element : root.getAsJsonArray("groups")) {
                    JsonObject group = element.getAsJsonObject();
                    meshes.add(new Mesh(group.get("bone").getAsString(), group.get("mask").getAsInt(),
                        group.get("glow").getAsBoolean(), values(group.getAsJsonArray("pivot")),
                        values(group.getAsJsonArray("vertices"))));
                }
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("Unable to load controller geometry", exception);
            }
            // Stored as an unmodifiable copy so the mesh lists cannot change while rendering.
            tiers.add(List.copyOf(meshes));
        }
    }

    /**
     * Converts a JSON number array to floats in the same order; any non-numeric entry throws and
     * is turned into the constructor's IllegalStateException.
     */
    private static float[] values(JsonArray source) {
        float[] values = new float[source.size()];
        for (int index = 0; index < values.length; index++) {
            values[index] = source.get(index).getAsFloat();
        }
        return values;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(QuantumControllerBlockEntity entity, State state, float partialTick,
                                   Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, cameraPosition, crumbling);
        state.tier = entity.tier();
        state.mask = entity.moduleMask();
        state.alarm = entity.alarm();
        state.online = entity.getBlockState().getValue(QuantumControllerBlock.ACTIVE);
        state.degrees = entity.clientAnimation(partialTick);
        state.worldClock = entity.getLevel().getGameTime() + partialTick;
        // NORTH and any other facing fall to 0, so only EAST, SOUTH and WEST turn the model.
        state.yaw = switch (entity.getBlockState().getValue(QuantumControllerBlock.FACING)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Moving to the block centre before rotating and back after it turns the model in place
        // rather than swinging it around the block corner.
        pose.translate(.5, 0, .5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-.5, 0, -.5);
        for (Mesh mesh : tiers.get(state.tier - 1)) {
            // A mesh with mask 0b0100 under state mask 0b0110 is drawn because the AND is
            // non-zero; the alarm bone also needs the block to be online.
            boolean active = (mesh.mask() == 0 || (mesh.mask() & state.mask) != 0)
                && (!mesh.bone().equals("alarm") || state.online);
            if (!active) continue;
            pose.pushPose();
            float[] pivot = mesh.pivot();
            pose.translate(pivot[0], pivot[1], pivot[2]);
            // The pivot translation on either side of these rotations spins each bone around its
            // own pivot; cross_orbit turns the opposite way, and speed_rotor turns twice as fast.
            if (mesh.bone().equals("orbit") || mesh.bone().equals("crystal")) {
                pose.rotateDegrees(Axis.YP, (float) (state.degrees % 360));
            } else if (mesh.bone().equals("cross_orbit")) {
                pose.rotateDegrees(Axis.ZP, (float) (-state.degrees % 360));
            } else if (mesh.bone().equals("speed_rotor")) {
                pose.rotateDegrees(Axis.XP, (float) (state.degrees * 2 % 360));
            }
            pose.translate(-pivot[0], -pivot[1], -pivot[2]);
            int tint = 0xffffffff;
            if (mesh.bone().equals("alarm")) {
                int[] colour = state.alarm == 2 ? new int[]{255, 40, 28}
                    : state.alarm == 1 ? new int[]{255, 172, 51} : new int[]{38, 230, 219};
                // Only level 2 pulses: the brightness factor swings between 0.75 and 1 over 20
                // ticks, so at its low point the red becomes 191, 30, 21.
                double pulse = state.alarm == 2 ? .75 + .25 * (.5 + .5 * Math.sin(state.worldClock * Math.PI / 10)) : 1;
                tint = 0xff000000 | ((int) (colour[0] * pulse) << 16) | ((int) (colour[1] * pulse) << 8)
                    | (int) (colour[2] * pulse);
            }
            // 0x00f000f0 packs the maximum block and sky light, so glowing parts ignore the
            // surrounding light.
            int light = mesh.glow() && state.online ? 0x00f000f0 : state.lightCoords;
            // The lambda needs a variable that is never reassigned, and tint is reassigned above.
            int mainColor = tint;
            float[] vertices = mesh.vertices();
            collector.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURES[state.tier - 1]), (entry, consumer) -> {
                // Each vertex is 8 floats: position xyz, uv, normal xyz.
                for (int index = 0; index < vertices.length; index += 8) {
                    consumer.addVertex(entry, vertices[index], vertices[index + 1], vertices[index + 2])
                        .setColor(mainColor).setUv(vertices[index + 3], vertices[index + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(entry, vertices[index + 5], vertices[index + 6], vertices[index + 7]);
                }
            });
            pose.popPose();
        }
        // Undoes the facing rotation pushed at the start, leaving the caller's pose as it was.
        pose.popPose();
    }

    /**
     * Always 64, whatever the tier.
     */
    public int getViewDistance() {
        return 64;
    }
}
