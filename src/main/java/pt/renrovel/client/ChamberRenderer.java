/*
 * Draws the enchantment chamber multiblock from a JSON vertex file that is parsed once when the
 * renderer is built, and animates its assembly and ready states. Each frame, extractRenderState
 * copies the block entity's status, assembly progress and facing into a State, and submit then
 * reads only that State. For each mesh, submit decides from the mesh's stage and the State whether
 * to draw it, how far to stretch it upward and whether to spin it. It then picks its light, tint
 * and render type. When the chamber is both valid and ready, a glow quad that turns to face the
 * camera is queued after the meshes.
 */
package pt.renrovel.client;

import com.google.gson.JsonElement;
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
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.enchanting.ChamberBlockEntity;
import pt.renrovel.enchanting.ChamberLayout;

public final class ChamberRenderer implements BlockEntityRenderer<ChamberBlockEntity, ChamberRenderer.State> {
    private static final Identifier ATLAS = RenroVel.id("textures/block/enchantment_chamber.png");
    private static final RenderType PILLAR_GLOW = RenderTypes.beaconBeam(RenroVel.id("textures/block/enchantment_pillar_glow.png"), true);
    /**
     * Immutable and kept in file order, so meshes are queued in the order the JSON lists their
     * groups.
     */
    private final List<Mesh> meshes;

    public ChamberRenderer(BlockEntityRendererProvider.Context context) {
        List<Mesh> loaded = new ArrayList<>();
        // The geometry is read through the client resource manager when the renderer is
        // constructed, so resource packs can replace it.
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/quantum_enchantment_chamber.json")).openAsReader()) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement value : root.getAsJsonArray("groups")) {
                var group = value.getAsJsonObject();
                var values = group.getAsJsonArray("vertices");
                float[] vertices = new float[values.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = values.get(i).getAsFloat();
                }
                // A stage below zero marks a mesh that is always drawn. Stages 0 to 3 start
                // growing at stage × 40 assembly ticks, and stage 4 starts at 140.
                loaded.add(new Mesh(
                        group.get("bone").getAsString(),
                        group.get("stage").getAsInt(),
                        group.get("glow").getAsBoolean(),
                        vertices
                ));
            }
        } catch (Exception exception) {
            // A missing file, malformed JSON or absent key all end up here, so building the
            // renderer fails instead of drawing an empty chamber.
            throw new IllegalStateException("Missing enchantment chamber geometry", exception);
        }
        meshes = List.copyOf(loaded);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            ChamberBlockEntity chamber,
            State state,
            float partialTick,
            Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay overlay
    ) {
        BlockEntityRenderer.super.extractRenderState(chamber, state, partialTick, cameraPosition, overlay);
        state.valid = chamber.valid();
        state.ready = chamber.ready();
        state.flash = chamber.flashing();
        // The clamp keeps the growth math below within the range from no progress to full
        // assembly.
        state.assembly = (float) Math.clamp(chamber.clientAssembly(partialTick),
                0.0, ChamberLayout.ASSEMBLY_TICKS);
        // Phase wraps every 360 game ticks, with partialTick added for smooth motion. Because the
        // spin rates below are 2 and 4 degrees per tick, the wrap lands on 720° or 1440°, which
        // are whole turns, so it shows no jump. With no level, the phase is 0.
        state.phase = chamber.getLevel() == null ? 0.0F : chamber.getLevel().getGameTime() % 360L + partialTick;
        // Facings other than east, south and west, including north, leave the model unrotated.
        state.yaw = switch (chamber.facing()) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        pose.pushPose();
        // Rotates about the block centre, then shifts by -4.5 so that model point (4.5, 0, 4.5)
        // sits at that centre.
        pose.translate(0.5, 0.0, 0.5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-4.5, 0.0, -4.5);

        for (Mesh mesh : meshes) {
            // For example, stage 0 starts at 0, stage 3 at 120 and stage 4 at 140.
            float start = mesh.stage() == 4 ? 140.0F : mesh.stage() * 40;
            // Because the test is <=, a staged mesh stays hidden until progress is strictly past
            // its start tick. Every staged mesh is hidden while the structure is invalid.
            if (mesh.stage() >= 0 && (!state.valid || state.assembly <= start)) {
                continue;
            }
            // Once assembly is complete, the helix and motes show only while the chamber is ready.
            if ((mesh.bone().equals("helix") || mesh.bone().equals("motes")) && !state.ready
                    && state.assembly >= ChamberLayout.ASSEMBLY_TICKS) {
                continue;
            }
            pose.pushPose();
            if (mesh.stage() >= 0) {
                // Stage 4 grows over 20 ticks and the others over 40. For example, stage 2 at
                // assembly 100 gives (100 − 80) / 40 = 0.5 height. The 0.08 floor makes a
                // just-started mesh show as a thin sliver.
                float length = mesh.stage() == 4 ? 20 : 40;
                float scale = Math.clamp((state.assembly - start) / length, 0.0F, 1.0F);
                pose.scale(1.0F, Math.max(0.08F, scale), 1.0F);
            }
            if (state.ready) {
                float rotation = switch (mesh.bone()) {
                    // Lower ring and motes turn at 2° per tick, the upper ring turns the same
                    // speed the other way, and the helix turns at 4° per tick.
                    case "ring_lower", "motes" -> state.phase * 2.0F;
                    case "ring_upper" -> -state.phase * 2.0F;
                    case "helix" -> state.phase * 4.0F;
                    default -> 0.0F;
                };
                if (rotation != 0.0F) {
                    // Spins about the model centre instead of the model origin.
                    pose.translate(4.5, 0.0, 4.5);
                    pose.rotateDegrees(Axis.YP, rotation);
                    pose.translate(-4.5, 0.0, -4.5);
                }
            }
            boolean glass = mesh.bone().equals("field_glass");
            // Glow meshes use full-bright packed light while ready or flashing, and take world
            // light otherwise.
            int light = mesh.glow() && (state.ready || state.flash) ? 0x00F000F0 : state.lightCoords;
            // Flash tint wins on glow meshes. Otherwise white is used when ready or for non-glow
            // meshes, and glow meshes that are not ready get the darker tint.
            int color = state.flash && mesh.glow() ? 0xFFDFCDFF
                    : state.ready || !mesh.glow() ? 0xFFFFFFFF : 0xFF8B8798;
            float[] vertices = mesh.vertices();
            // Only the field_glass bone is blended translucently. Every mesh samples the same
            // atlas.
            queue.submitCustomGeometry(pose, glass
                    ? RenderTypes.entityTranslucent(ATLAS) : RenderTypes.entityCutout(ATLAS), (last, output) -> {
                // Each vertex is 8 floats: position, uv, normal.
                for (int i = 0; i < vertices.length; i += 8) {
                    output.addVertex(last, vertices[i], vertices[i + 1], vertices[i + 2])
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
        // Queued after the outer pop, so the glow uses block space without the facing rotation.
        if (state.valid && state.ready) {
            submitPillarGlow(state, pose, queue, camera);
        }
    }

    private static void submitPillarGlow(
            State state,
            PoseStack pose,
            SubmitNodeCollector queue,
            CameraRenderState camera
    ) {
        // Camera offset from the block centre on X and Z. atan2(x, z) turns the quad's +Z normal
        // toward the camera about the vertical axis only.
        double horizontal = camera.pos.x - state.blockPos.getX() - 0.5;
        double forward = camera.pos.z - state.blockPos.getZ() - 0.5;
        pose.pushPose();
        pose.translate(0.5, 1.68, 0.5);
        pose.rotateDegrees(Axis.YP, (float) Math.toDegrees(Math.atan2(horizontal, forward)));
        queue.submitCustomGeometry(pose, PILLAR_GLOW, (last, output) -> {
            // Corners go bottom-left, bottom-right, top-right, top-left. For example, i = 2 gives
            // u = 1, v = 0, which is (0.68, 1.78). The quad is 1.36 wide and 1.78 tall, with its
            // base 1.68 above the block.
            for (int i = 0; i < 4; i++) {
                float u = i == 0 || i == 3 ? 0.0F : 1.0F;
                float v = i < 2 ? 1.0F : 0.0F;
                output.addVertex(last, (u - 0.5F) * 1.36F, (1.0F - v) * 1.78F, 0.0F)
                        .setColor(0xFFFFFFFF)
                        .setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0x00F000F0)
                        .setNormal(last, 0.0F, 0.0F, 1.0F);
            }
        });
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // Keeps the chamber drawn when the block's own cell is outside the view, together with the
        // 96-block view distance below.
        return true;
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    /**
     * The bone name selects special animation and material cases, stage drives assembly growth,
     * and glow switches lighting and tint.
     */
    private record Mesh(String bone, int stage, boolean glow, float[] vertices) {
    }

    /**
     * Filled by extractRenderState and read by submit. blockPos and lightCoords come from the base
     * state.
     */
    public static final class State extends BlockEntityRenderState {
        boolean valid;
        boolean ready;
        boolean flash;
        int yaw;
        float assembly;
        float phase;
    }
}
