/*
 * Draws fluid pipes and pumps from JSON geometry that is loaded once, and hands tank kinds over to
 * the joined tank renderer. The constructor loads one mesh list per kind. extractRenderState
 * copies the node's fluid, fill, connections and facing into a State. submit then reads only that
 * State to choose, transform and tint each mesh. The static color and name helpers map a fluid to
 * an opaque ARGB tint and a display name, and the fluid screen uses them too.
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
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import pt.renrovel.RenroVel;
import pt.renrovel.fluid.FluidNodeBlock;
import pt.renrovel.fluid.FluidNodeBlockEntity;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.fluid.TankMultiblocks;

/** Renders pipes and pumps from baked geometry and hands tanks to the joined tank renderer. */
public final class FluidNodeRenderer implements BlockEntityRenderer<FluidNodeBlockEntity, FluidNodeRenderer.State> {
    /**
     * Each vertex takes eight floats in a row: position x, y, z, then texture u, v, then normal x,
     * y, z. submit reads the array in strides of eight.
     */
    private record Mesh(String bone, float[] vertices) {}

    /**
     * kind is the node kind ordinal and facing is a Direction ordinal. connections is a bitmask of
     * connected sides, and fill is the stored amount divided by capacity. The tank fields are
     * filled only for kinds 0 and 3.
     */
    public static final class State extends BlockEntityRenderState {
        int kind, facing, connections, color;
        double fill, phase;
        boolean active, tankRoot;
        int tankWidth, tankDepth, tankHeight;
        Fluid tankFluid;
    }

    /**
     * Receives the whole State for kinds 0 and 3 in place of the meshes below.
     */
    private final TankRenderer joinedTank = new TankRenderer();
    /**
     * The list index is the load order in the constructor (0 tank, 1 pipe, 2 pump), so it must match the
     * kind ordinals that submit uses to pick a mesh list.
     */
    private final List<List<Mesh>> kinds = new ArrayList<>();
    /**
     * Shared by every pipe and pump mesh.
     */
    private static final Identifier TEXTURE = RenroVel.id("textures/block/fluid_infrastructure.png");

    /**
     * Any failure, such as a missing resource, malformed JSON, or a group without "bone" or
     * "vertices", is rethrown as IllegalStateException. In that case the renderer is never built.
     */
    public FluidNodeRenderer(BlockEntityRendererProvider.Context context) {
        for (String id : List.of("tank", "pipe", "pump")) {
            List<Mesh> meshes = new ArrayList<>();
            // Try-with-resources closes the reader after each file, even when parsing throws.
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/fluid_" + id + ".json")).openAsReader()) {
                JsonArray groups = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups");
                for (JsonElement element : groups) {
                    JsonObject group = element.getAsJsonObject();
                    JsonArray source = group.getAsJsonArray("vertices");
                    float[] vertices = new float[source.size()];
                    for (int index = 0; index < vertices.length; index++) vertices[index] = source.get(index).getAsFloat();
                    meshes.add(new Mesh(group.get("bone").getAsString(), vertices));
                }
            } catch (Exception ex) {
                throw new IllegalStateException("Fluid geometry unavailable", ex);
            }
            // Stored as an unmodifiable copy, so the mesh lists cannot change after construction.
            kinds.add(List.copyOf(meshes));
        }
    }

    /**
     * isSame also matches the flowing form of each fluid. submit compares the result with the
     * water value to decide whether liquid is lit by the world. Unknown fluids get the last
     * fallback tint.
     */
    public static int color(Fluid fluid) {
        if (fluid == null || fluid == Fluids.EMPTY) return 0xFF6A8290;
        if (fluid.isSame(Fluids.WATER)) return 0xFF3E96F2;
        if (fluid.isSame(Fluids.LAVA)) return 0xFFFF7928;
        if (fluid.isSame(QuantumFluids.COLD)) return 0xFF36E6E8;
        if (fluid.isSame(QuantumFluids.HOT)) return 0xFFDA58ED;
        return 0xFF80B7AE;
    }

    /**
     * The two quantum fluids are matched by identity against both their still and flowing forms.
     * Any other fluid is named after its bucket item. If the bucket is AIR, the registry key
     * string is used instead.
     */
    public static Component name(Fluid fluid) {
        if (fluid == null || fluid == Fluids.EMPTY) return Component.translatable("gui.renrovel.fluid.empty");
        if (fluid == QuantumFluids.COLD || fluid == QuantumFluids.FLOWING_COLD)
            return Component.translatable("fluid.renrovel.cryofluid");
        if (fluid == QuantumFluids.HOT || fluid == QuantumFluids.FLOWING_HOT)
            return Component.translatable("fluid.renrovel.hot_cryofluid");
        net.minecraft.world.item.Item bucket = fluid.getBucket();
        return bucket != net.minecraft.world.item.Items.AIR ? bucket.getName(new net.minecraft.world.item.ItemStack(bucket))
            : Component.literal(net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(fluid).toString());
    }

    @Override public State createRenderState() { return new State(); }

    @Override public void extractRenderState(FluidNodeBlockEntity node, State state, float delta, net.minecraft.world.phys.Vec3 camera,
                                             net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(node, state, delta, camera, overlay);
        // Used directly as the index into kinds in submit, so it must be 1 or 2 for any kind that
        // reaches the mesh loop.
        state.kind = node.kind().ordinal();
        // Stored as an ordinal and turned back into a Direction through Direction.values() in
        // submit.
        state.facing = node.getBlockState().getValue(FluidNodeBlock.FACING).ordinal();
        state.connections = node.connections();
        state.color = color(node.storage().variant.getFluid());
        // Fraction of the node's own capacity. For example, 40500 stored out of 81000 gives a fill
        // of 0.5.
        state.fill = (double) node.storage().amount / node.fluidCapacity();
        state.phase = node.clientPhase(delta);
        state.active = node.getBlockState().getValue(FluidNodeBlock.ACTIVE);
        // For tank kinds the fill, color and phase are replaced with multiblock values. tankRoot
        // is true only for the block at the view origin. Math.max keeps a zero-capacity view at a
        // fill of 0 instead of dividing by zero.
        if (state.kind == 0 || state.kind == 3) {
            TankMultiblocks.View view = node.tankView();
            state.tankRoot = node.getBlockPos().equals(view.origin());
            state.tankWidth = view.width(); state.tankDepth = view.depth(); state.tankHeight = view.height();
            state.tankFluid = view.fluid().getFluid();
            state.fill = (double) view.amount() / Math.max(1L, view.capacity());
            state.color = color(state.tankFluid);
            // The tank phase follows world game time plus the partial tick, not the node's own
            // client phase.
            state.phase = node.getLevel().getGameTime() + delta;
        }
    }

    @Override public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        if (state.kind == 0 || state.kind == 3) {
            joinedTank.submit(state, pose, queue);
            return;
        }
        // The outer push and pop keep the pump rotation from leaking to later renderers.
        pose.pushPose();
        if (state.kind == 2) {
            pose.translate(0.5, 0.5, 0.5);
            // The pump model faces north; rotate it about the block center to match its facing.
            switch (net.minecraft.core.Direction.values()[state.facing]) {
                case EAST -> pose.rotateDegrees(Axis.YP, -90);
                case SOUTH -> pose.rotateDegrees(Axis.YP, 180);
                case WEST -> pose.rotateDegrees(Axis.YP, 90);
                case UP -> pose.rotateDegrees(Axis.XP, 90);
                case DOWN -> pose.rotateDegrees(Axis.XP, -90);
                default -> {}
            }
            pose.translate(-0.5, -0.5, -0.5);
        }
        // Index 1 is the pipe list and index 2 is the pump list, following the constructor's load
        // order.
        for (Mesh mesh : kinds.get(state.kind)) {
            boolean liquid = mesh.bone.startsWith("liquid");
            // Liquid bones are hidden while the node is empty.
            if (liquid && state.fill <= 0D) continue;
            String bone = mesh.bone;
            // Arm bones end in a side number N and are drawn only when bit N of connections is
            // set. For example, "arm_3" needs bit value 8. A suffix that is not numeric makes
            // parseInt throw.
            if ((bone.startsWith("arm_") || bone.startsWith("liquid_arm_"))
                && (state.connections & 1 << Integer.parseInt(bone.substring(bone.lastIndexOf('_') + 1))) == 0) continue;
            pose.pushPose();
            // Scales the liquid vertically about a fixed height: 0.25 for pumps and 0.1625 for
            // pipes. For a pipe at fill 0.5, y becomes 0.1625 + (y − 0.1625) × 0.5. The 0.01 floor
            // keeps the surface from collapsing flat.
            if (bone.equals("liquid_level")) {
                double center = state.kind == 2 ? 0.25D : 0.1625D;
                pose.translate(0D, center, 0D);
                pose.scale(1F, (float) Math.max(0.01D, state.fill), 1F);
                pose.translate(0D, -center, 0D);
            }
            // Spins the rotor about the Z axis through (0.5, 0.5, 0.2), using phase as degrees
            // taken modulo 360.
            if (bone.equals("rotor")) {
                pose.translate(0.5D, 0.5D, 0.2D);
                pose.rotateDegrees(Axis.ZP, (float) (state.phase % 360D));
                pose.translate(-0.5D, -0.5D, -0.2D);
            }
            // Only liquid is tinted; all other meshes keep their texture colors.
            int tint = liquid ? state.color : 0xFFFFFFFF;
            // Liquid is drawn at full brightness unless its tint is the water color, so water
            // keeps the world light.
            int light = liquid && state.color != 0xFF3E96F2 ? 0x00F000F0 : state.lightCoords;
            float[] vertices = mesh.vertices;
            queue.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURE), (last, buffer) -> {
                for (int index = 0; index < vertices.length; index += 8) {
                    buffer.addVertex(last, vertices[index], vertices[index + 1], vertices[index + 2])
                        .setColor(tint).setUv(vertices[index + 3], vertices[index + 4])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(last, vertices[index + 5], vertices[index + 6], vertices[index + 7]);
                }
            });
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Returning true keeps the node drawn even when its own block lies outside the view.
     */
    public boolean shouldRenderOffScreen() { return true; }
}
