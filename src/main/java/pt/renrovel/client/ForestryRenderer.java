/*
 * Draws the forestry multiblock from geometry groups that each carry a stage, a module mask, a
 * glow flag and a pivot. Meshes grow into view one stage at a time as assembly advances.
 * extractRenderState turns the block entity's progress, module and target block into a State in
 * the structure's local frame. submit rotates the model to the controller's facing and filters
 * meshes by stage and mask. It moves the "head" bone toward the target, and when the structure is
 * fully assembled and active it adds a thin beam down from the top.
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
import net.minecraft.core.BlockPos;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.forestry.ForestryBlockEntity;
import pt.renrovel.forestry.ForestryLayout;

/** Renders the forestry structure according to its assembly progress. */
public final class ForestryRenderer implements BlockEntityRenderer<ForestryBlockEntity, ForestryRenderer.State> {
    /**
     * A negative stage means the mesh is always drawn, and a mask of 0 means no module is needed.
     * The pivot is added and removed around the head offset.
     */
    private record Mesh(String bone, int stage, int mask, boolean glow, float[] pivot, float[] vertices) {}

    /**
     * dx and dz are the target offset in the model's own axes, and ty is the beam's lower end.
     * Only clocks[0] is written here.
     */
    public static final class State extends BlockEntityRenderState {
        boolean visible, active;
        int yaw, mask, kind;
        double assembly, dx, dz, ty;
        double[] clocks = new double[4];
    }

    private final List<Mesh> meshes = new ArrayList<>();

    /**
     * Each group needs bone, stage, mask, glow, a pivot of three numbers and vertices. Any failure
     * is rethrown as IllegalStateException.
     */
    public ForestryRenderer(BlockEntityRendererProvider.Context context) {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
            .getResourceOrThrow(RenroVel.id("geometry/quantum_forestry.json")).openAsReader()) {
            JsonArray source = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups");
            for (JsonElement element : source) {
                JsonObject object = element.getAsJsonObject();
                JsonArray array = object.getAsJsonArray("vertices");
                float[] vertices = new float[array.size()];
                for (int index = 0; index < vertices.length; index++)
                    vertices[index] = array.get(index).getAsFloat();
                JsonArray pivot = object.getAsJsonArray("pivot");
                meshes.add(new Mesh(object.get("bone").getAsString(), object.get("stage").getAsInt(),
                    object.get("mask").getAsInt(), object.get("glow").getAsBoolean(), new float[]{
                        pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat()
                    }, vertices));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Forestry geometry unavailable", exception);
        }
    }

    @Override public State createRenderState() { return new State(); }

    @Override public void extractRenderState(ForestryBlockEntity forestry, State state, float delta,
                                             net.minecraft.world.phys.Vec3 camera,
                                             net.minecraft.client.renderer.feature.ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(forestry, state, delta, camera, overlay);
        state.visible = forestry.validStructure() && forestry.assembly() > 0;
        state.active = forestry.getBlockState().getValue(AssemblerBlock.ACTIVE);
        // A module number of 1 to 7 in the low three bits becomes a single bit, 1 << (module − 1),
        // and bit value 8 is passed through. For example, a renderModule of 11 gives module 3,
        // which becomes 4, and 4 | 8 gives 12.
        int module = forestry.renderModule() & 7;
        state.mask = (module == 0 ? 0 : 1 << module - 1) | (forestry.renderModule() & 8);
        // Clamped so stage checks never see a value below 0 or above full assembly.
        state.assembly = Math.clamp(forestry.clientAssembly(delta), 0D, ForestryLayout.ASSEMBLY_TICKS);
        state.clocks[0] = forestry.clientClock(delta);
        BlockPos target = forestry.renderTarget();
        // Without a target the head stays at its model position and the beam bottom sits at 2.5.
        state.dx = 0D;
        state.dz = 0D;
        state.ty = 2.5D;
        if (target != null) {
            BlockPos offset = target.subtract(forestry.getBlockPos());
            // Projects the block offset onto the facing's clockwise axis for dx and onto the
            // reverse-facing axis for dz, then subtracts 3 from dz. Facing north with an offset of
            // (2, 1, −4) gives dx 2, dz −7 and ty 1.5.
            state.dx = offset.getX() * forestry.facing().getClockWise().getStepX()
                + offset.getZ() * forestry.facing().getClockWise().getStepZ();
            state.dz = offset.getX() * forestry.facing().getOpposite().getStepX()
                + offset.getZ() * forestry.facing().getOpposite().getStepZ() - 3D;
            state.ty = offset.getY() + 0.5D;
        }
        // North and any non-horizontal facing both map to 0 degrees.
        state.yaw = switch (forestry.facing()) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        pose.pushPose();
        // Turns about the controller block's center so every facing pivots around the same point.
        pose.translate(0.5D, 0D, 0.5D);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        // Places the model point x=3.5, z=0.5 at the controller block's center.
        pose.translate(-3.5D, 0D, -0.5D);
        for (Mesh mesh : meshes) {
            // Stage s appears once assembly reaches s × 40 ticks. Negative-stage meshes are drawn
            // even while the structure is invalid.
            if (mesh.stage >= 0 && (!state.visible || state.assembly < mesh.stage * 40D)) continue;
            if (mesh.mask != 0 && (state.mask & mesh.mask) == 0) continue;
            pose.pushPose();
            // Grows each mesh from 8% to full height over its 40 ticks. At assembly 100, a stage 2
            // mesh has a fraction of 0.5 and a y scale of 0.54.
            double fraction = mesh.stage < 0 ? 1D : Math.clamp((state.assembly - mesh.stage * 40D) / 40D, 0D, 1D);
            pose.scale(1F, (float) (0.08D + 0.92D * fraction), 1F);
            float[] pivot = mesh.pivot;
            pose.translate(pivot[0], pivot[1], pivot[2]);
            // Moves the head to the target and, while active, bobs it by up to 0.025 on a sine
            // with a period of 16 clock units.
            if (mesh.bone.equals("head"))
                pose.translate(state.dx, state.active ? -0.025D * Math.sin(state.clocks[0] * Math.PI / 8D) : 0D, state.dz);
            pose.translate(-pivot[0], -pivot[1], -pivot[2]);
            // Glowing meshes are drawn at full brightness while active and tinted a dim grey while
            // idle.
            int light = mesh.glow && state.active ? 0x00F000F0 : state.lightCoords;
            int tint = mesh.glow && !state.active ? 0xFF9FA9A4 : 0xFFFFFFFF;
            float[] vertices = mesh.vertices;
            // Glass uses the translucent containment texture, and its u and v pass through
            // ContainmentGlass's remapping.
            queue.submitCustomGeometry(pose, mesh.bone.equals("glass")
                ? RenderTypes.entityTranslucent(ContainmentGlass.TEXTURE)
                : RenderTypes.entityCutout(RenroVel.id("textures/block/quantum_nexus.png")),
                (last, buffer) -> {
                    for (int index = 0; index < vertices.length; index += 8) {
                        buffer.addVertex(last, vertices[index], vertices[index + 1], vertices[index + 2])
                            .setColor(tint)
                            .setUv(mesh.bone.equals("glass") ? ContainmentGlass.u(vertices[index + 3]) : vertices[index + 3],
                                mesh.bone.equals("glass") ? ContainmentGlass.v(vertices[index + 4]) : vertices[index + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(last, vertices[index + 5], vertices[index + 6], vertices[index + 7]);
                    }
                });
            pose.popPose();
        }
        // The beam is drawn only at full assembly while the structure is active.
        if (state.visible && state.assembly >= ForestryLayout.ASSEMBLY_TICKS && state.active) {
            float x = (float) (3.5D + state.dx), z = (float) (3.5D + state.dz);
            // The bottom follows the target height, limited to between 2.2 and 9.5, while the top
            // stays fixed.
            float bottom = (float) Math.clamp(state.ty, 2.2D, 9.5D), top = 9.1875F, radius = 0.024F;
            // Two crossed quads, one in the x-y plane and one in the z-y plane, each 2 × radius
            // wide, form a thin translucent cyan beam.
            queue.submitCustomGeometry(pose, RenderTypes.lightning(), (last, buffer) -> {
                for (float[] point : new float[][]{{x - radius, bottom, z}, {x + radius, bottom, z},
                    {x + radius, top, z}, {x - radius, top, z}, {x, bottom, z - radius},
                    {x, bottom, z + radius}, {x, top, z + radius}, {x, top, z - radius}}) {
                    buffer.addVertex(last, point[0], point[1], point[2]).setColor(0x994CE3DF);
                }
            });
        }
        pose.popPose();
    }

    public boolean shouldRenderOffScreen() { return true; }
    /**
     * Keeps the large structure drawn from up to 128 blocks away.
     */
    public int getViewDistance() { return 128; }
}
