/*
 * Renders the mining multiblock from vertex groups loaded once from geometry/quantum_mining.json,
 * plus a spinning ore item and a beam. Each frame, extractRenderState copies everything submit
 * needs from the block entity into a State: visibility, the active flag, interpolated assembly and
 * clock, the module mask, the profile id, the facing yaw and the ore item. Submit then reads only
 * that State. Groups appear stage by stage as assembly rises and grow vertically as they appear.
 * Spinning bones turn about their pivot, and glowing groups take full brightness and a profile
 * tint while active.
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
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.mining.MiningBlockEntity;
import pt.renrovel.mining.MiningLayout;
import pt.renrovel.mining.OreProfile;

public final class MiningRenderer implements BlockEntityRenderer<MiningBlockEntity, MiningRenderer.State> {
    /**
     * One JSON group. A stage below 0 means the group is always drawn, and mask 0 means it does
     * not depend on the module. v holds 8 floats per vertex: position x, y, z, then u and v, then
     * normal x, y, z.
     */
    private record Mesh(String bone, int stage, int mask, boolean glow, float[] pivot, float[] v) {}
    public static final class State extends BlockEntityRenderState {
        boolean visible;
        boolean active;
        int yaw;
        int mask;
        int kind;
        double assembly;
        double clock;
        final ItemStackRenderState ore = new ItemStackRenderState();
    }

    private final List<Mesh> meshes = new ArrayList<>();

    /**
     * Geometry is read at construction. A missing resource, bad JSON or a missing field is
     * rethrown as an IllegalStateException, so no renderer is returned with partial meshes.
     */
    public MiningRenderer(BlockEntityRendererProvider.Context ignored) {
        try (BufferedReader reader = Minecraft.getInstance()
                .getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/quantum_mining.json"))
                .openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("groups")) {
                JsonObject group = element.getAsJsonObject();
                JsonArray array = group.getAsJsonArray("vertices");
                float[] vertices = new float[array.size()];
                for (int i = 0; i < vertices.length; i++) vertices[i] = array.get(i).getAsFloat();
                JsonArray pivot = group.getAsJsonArray("pivot");
                // Each group needs bone, stage, mask, glow and a pivot of at least three numbers.
                // The vertex list is read as-is, so the draw loop relies on its length being a
                // multiple of 8.
                meshes.add(new Mesh(group.get("bone").getAsString(), group.get("stage").getAsInt(), group.get("mask").getAsInt(), group.get("glow").getAsBoolean(),
                        new float[]{pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat()}, vertices));
            }
        } catch (Exception error) {
            throw new IllegalStateException("Mining geometry unavailable", error);
        }
    }

    @Override public State createRenderState() { return new State(); }

    @Override public void extractRenderState(MiningBlockEntity block, State state, float partialTick,
                                             Vec3 cameraPosition,
                                             ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(block, state, partialTick, cameraPosition, breakProgress);
        // Staged groups are shown only when the structure is valid and assembly has begun.
        state.visible = block.validStructure() && block.assembly() > 0;
        state.active = block.getBlockState().getValue(AssemblerBlock.ACTIVE);
        // Clamped to 0..ASSEMBLY_TICKS so the stage thresholds and growth factors in submit stay
        // in range.
        state.assembly = Math.clamp(block.clientAssembly(partialTick), 0, MiningLayout.ASSEMBLY_TICKS);
        state.clock = block.clientClock(partialTick);
        int module = block.renderModule();
        // Minus binds tighter than shift, so this is 1 << (module - 1): module 3 gives 4. Module 0
        // gives an empty mask, which hides every masked group.
        state.mask = module == 0 ? 0 : 1 << module - 1;
        state.kind = block.renderProfile();
        // Maps facing to a yaw in degrees; NORTH and any other value give 0.
        state.yaw = switch (block.facing()) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
        OreProfile profile = OreProfile.byId(state.kind);
        // The ore item model is resolved from the profile's ore here. An unknown profile clears
        // it, which also hides the floating item in submit.
        if (profile != null) Minecraft.getInstance().getItemModelResolver().updateForTopItem(state.ore, new ItemStack(profile.ore), ItemDisplayContext.FIXED, block.getLevel(), null, 0);
        else state.ore.clear();
    }

    // Glow and beam tint for each ore profile id.
    private int colour(int kind) {
        return switch (kind) {
            case 1 -> 0xFFA6BFD3;
            case 2 -> 0xFFFFA166;
            case 3 -> 0xFFE1BE9A;
            case 4 -> 0xFFFFDF73;
            case 5 -> 0xFFFF646E;
            case 6 -> 0xFF7E9FFF;
            case 7 -> 0xFFF5DFED;
            case 8 -> 0xFF59F1ED;
            case 9 -> 0xFF7BF0A6;
            default -> 0xFFB78BFF;
        };
    }

    @Override public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Turns the model about this block's centre by the facing yaw, then offsets its origin by
        // 3.5 in x and 0.5 in z within the turned frame.
        pose.translate(0.5, 0, 0.5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-3.5, 0, -0.5);
        for (Mesh mesh : meshes) {
            // A staged group appears once assembly reaches stage × 40; for example, stage 2 needs
            // 80.
            if (mesh.stage >= 0 && (!state.visible || state.assembly < mesh.stage * 40)) continue;
            if (mesh.mask != 0 && (state.mask & mesh.mask) == 0) continue;
            pose.pushPose();
            // Growth spans the 40 units after the threshold. At assembly 100, a stage-2 group has
            // local 0.5, giving a height scale of 0.08 + 0.92 × 0.5 = 0.54. The scale is applied
            // before the pivot move, so the group stretches from the model's y = 0.
            double local = mesh.stage < 0 ? 1 : Math.clamp((state.assembly - mesh.stage * 40) / 40.0, 0, 1);
            pose.scale(1, (float) (0.08 + 0.92 * local), 1);
            float[] pivot = mesh.pivot;
            pose.translate(pivot[0], pivot[1], pivot[2]);
            double speed = switch (mesh.bone) {
                case "outer_ring" -> 2.25;
                case "inner_ring" -> -4.5;
                case "drill" -> 6.75;
                default -> 0;
            };
            // Spinning bones rotate about their own pivot by translating there, turning and
            // translating back. The angle is clock × speed modulo 360, and inner_ring's negative
            // speed turns it the other way.
            if (speed != 0) pose.rotateDegrees(Axis.YP, (float) ((state.clock * speed) % 360));
            pose.translate(-pivot[0], -pivot[1], -pivot[2]);
            // Glowing groups on an active machine get full-bright light and the profile colour.
            // When idle they keep world light and take a fixed grey tint; non-glowing groups stay
            // white.
            int light = mesh.glow && state.active ? 0x00F000F0 : state.lightCoords;
            int tint = mesh.glow ? (state.active ? colour(state.kind) : 0xFF9FA9A4) : 0xFFFFFFFF;
            float[] v = mesh.v;
            // Glass groups draw translucent with the containment glass texture and remap their UVs
            // through ContainmentGlass. Every other group draws cutout on the nexus texture.
            collector.submitCustomGeometry(pose, mesh.bone.equals("glass")
                    ? RenderTypes.entityTranslucent(ContainmentGlass.TEXTURE)
                    : RenderTypes.entityCutout(RenroVel.id("textures/block/quantum_nexus.png")), (matrix, vertex) -> {
                for (int i = 0; i < v.length; i += 8) {
                    vertex.addVertex(matrix, v[i], v[i + 1], v[i + 2]).setColor(tint)
                            .setUv(mesh.bone.equals("glass") ? ContainmentGlass.u(v[i + 3]) : v[i + 3],
                                    mesh.bone.equals("glass") ? ContainmentGlass.v(v[i + 4]) : v[i + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(matrix, v[i + 5], v[i + 6], v[i + 7]);
                }
            });
            pose.popPose();
        }
        // The floating ore shows only after full assembly and only with a known profile.
        if (state.visible && state.assembly >= MiningLayout.ASSEMBLY_TICKS && !state.ore.isEmpty()) {
            pose.pushPose();
            pose.translate(3.5, 3.5, 3.5);
            pose.rotateDegrees(Axis.YP, (float) ((state.clock * 1.125) % 360));
            // An active machine pulses between 1.22 and 1.38 scale, one cycle per 80 clock units;
            // an idle one stays at 1.2.
            float scale = state.active ? (float) (1.3 + 0.08 * Math.sin(state.clock * Math.PI / 40)) : 1.2F;
            pose.scale(scale, scale, scale);
            state.ore.submit(pose, collector, 0x00F000F0, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        // Beam on the centreline: two thin quads crossing each other.
        if (state.visible && state.assembly >= MiningLayout.ASSEMBLY_TICKS && state.active) {
            float x = 3.5F;
            float z = 3.5F;
            float halfWidth = 0.022F;
            // Keeps the profile colour's RGB and replaces its alpha with 0x99.
            int tint = 0x99000000 | (colour(state.kind) & 0x00FFFFFF);
            collector.submitCustomGeometry(pose, RenderTypes.lightning(), (matrix, vertex) -> {
                // Two vertical quads run from y 1.6 to 4.5, one in the x–y plane and one in the
                // z–y plane. Each is 0.044 wide, and they cross at x = z = 3.5.
                for (float[] p : new float[][]{{x - halfWidth, 1.6F, z}, {x + halfWidth, 1.6F, z}, {x + halfWidth, 4.5F, z}, {x - halfWidth, 4.5F, z},
                        {x, 1.6F, z - halfWidth}, {x, 1.6F, z + halfWidth}, {x, 4.5F, z + halfWidth}, {x, 4.5F, z - halfWidth}}) {
                    vertex.addVertex(matrix, p[0], p[1], p[2]).setColor(tint);
                }
            });
        }
        pose.popPose();
    }

    /**
     * The model extends past this block, so it stays drawn while the block itself is off screen,
     * out to 128 blocks.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }

    @Override public int getViewDistance() { return 128; }
}
