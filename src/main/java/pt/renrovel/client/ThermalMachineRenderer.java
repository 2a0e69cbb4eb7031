/*
 * Draws thermal machine block entities from flat vertex meshes loaded in the constructor from two
 * JSON geometry resources, with one list of named meshes per machine kind. extractRenderState
 * copies what drawing needs from the block entity into a State: kind index, tank fill fractions,
 * animation phase, lamp activity and a yaw from the facing. submit then reads only that State. It
 * rotates the whole model about the block's vertical centre, scales liquid meshes by fill, spins
 * the rotor by phase, and tints the lamp and liquids.
 */
package pt.renrovel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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
import pt.renrovel.fluid.ThermalMachineBlock;
import pt.renrovel.fluid.ThermalMachineBlockEntity;

public final class ThermalMachineRenderer implements BlockEntityRenderer<ThermalMachineBlockEntity, ThermalMachineRenderer.State> {
    private static final Identifier TEXTURE = RenroVel.id("textures/block/fluid_infrastructure.png");
    /**
     * Index 0 holds the cryogenic_mixer meshes and index 1 the cryogenic_dissipator meshes,
     * matching State.kind.
     */
    private final List<List<Mesh>> models = new ArrayList<>();

    public ThermalMachineRenderer(BlockEntityRendererProvider.Context context) {
        for (String name : List.of("cryogenic_mixer", "cryogenic_dissipator")) {
            var parts = new ArrayList<Mesh>();
            // Any missing resource or malformed JSON aborts renderer construction with
            // IllegalStateException instead of leaving a partial model.
            try (var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(RenroVel.id("geometry/" + name + ".json")).openAsReader()) {
                for (var element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups")) {
                    JsonObject group = element.getAsJsonObject();
                    JsonArray raw = group.getAsJsonArray("vertices");
                    float[] values = new float[raw.size()];
                    // The flat array is read in strides of eight floats per vertex in submit.
                    for (int i = 0; i < values.length; i++) values[i] = raw.get(i).getAsFloat();
                    parts.add(new Mesh(group.get("bone").getAsString(), values));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Thermal mesh unavailable", e);
            }
            models.add(List.copyOf(parts));
        }
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(ThermalMachineBlockEntity blockEntity, State state, float partialTicks, Vec3 cameraEntityPosition, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraEntityPosition, crumblingOverlay);
        state.kind = blockEntity.mixer() ? 0 : 1;
        // Fill is the fraction of capacity, e.g. 40500 of 81000 gives 0.5, later used as the
        // liquid mesh's vertical scale.
        state.input = (double)blockEntity.fluids().input.amount / blockEntity.fluids().capacity;
        state.output = (double)blockEntity.fluids().output.amount / blockEntity.fluids().capacity;
        state.phase = blockEntity.clientPhase(partialTicks);
        state.active = blockEntity.getBlockState().getValue(ThermalMachineBlock.ACTIVE);
        // Degrees clockwise seen from above; NORTH and any other facing map to 0.
        state.yaw = switch (blockEntity.getBlockState().getValue(ThermalMachineBlock.FACING)) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        pose.pushPose();
        // Rotating by the negative yaw about the block centre (0.5, 0.5 in x and z) turns the
        // north-facing model toward the block's facing.
        pose.translate(.5, 0, .5); pose.rotateDegrees(Axis.YP, -state.yaw); pose.translate(-.5, 0, -.5);
        for (Mesh part : models.get(state.kind)) {
            boolean liquid = part.bone.startsWith("liquid");
            // Any liquid bone other than liquid_input takes the output level; the value is ignored
            // for non-liquid parts.
            double level = part.bone.equals("liquid_input") ? state.input : state.output;
            // An empty tank hides its liquid mesh entirely.
            if (liquid && level <= 0) continue;
            pose.pushPose();
            if (liquid) {
                // Scaling about the tank floor (3/16 for the mixer, 1/4 for the dissipator) keeps
                // the liquid's bottom fixed; the 0.01 floor keeps a thin sliver for tiny positive
                // levels.
                double baseline = state.kind == 0 ? 3.0 / 16 : .25;
                pose.translate(0, baseline, 0); pose.scale(1, (float)Math.max(.01, level), 1); pose.translate(0, -baseline, 0);
            } else if (part.bone.equals("rotor")) {
                // The mixer rotor spins about a vertical axis through (0.5, 57/64, 0.5); the
                // dissipator rotor spins about the Z axis through (0.5, 0.5, 9/64).
                pose.translate(.5, state.kind == 0 ? 57.0 / 64 : .5, state.kind == 0 ? .5 : 9.0 / 64);
                pose.rotateDegrees(state.kind == 0 ? Axis.YP : Axis.ZP, (float)(state.phase % 360));
                pose.translate(-.5, state.kind == 0 ? -57.0 / 64 : -.5, state.kind == 0 ? -.5 : -9.0 / 64);
            }
            // Colors are ARGB; -1 is opaque white, so ordinary parts keep their texture colors
            // untinted.
            int color = liquid ? part.bone.equals("liquid_input") ? (state.kind == 0 ? 0xFF3E96F2 : 0xFFDA58ED) : 0xFF36E6E8 : part.bone.equals("lamp") ? (state.active ? 0xFF44ECE5 : 0xFF34454C) : -1;
            // Because && binds tighter than ||, liquids always get full light 0xF000F0, while the
            // lamp does so only when active.
            int light = liquid || part.bone.equals("lamp") && state.active ? 0xF000F0 : state.lightCoords;
            float[] data = part.vertices;
            queue.submitCustomGeometry(pose, RenderTypes.entityCutout(TEXTURE), (matrices, consumer) -> {
                // Each vertex: x, y, z, u, v, nx, ny, nz
                for (int i = 0; i < data.length; i += 8) consumer.addVertex(matrices, data[i], data[i + 1], data[i + 2]).setColor(color).setUv(data[i + 3], data[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(matrices, data[i + 5], data[i + 6], data[i + 7]);
            });
            // Popping here stops one part's liquid scale or rotor turn from carrying into the next
            // part.
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Per-frame snapshot filled by extractRenderState so submit never touches the block entity.
     */
    public static final class State extends BlockEntityRenderState {
        int kind, yaw; double input, output, phase; boolean active;
    }
    private record Mesh(String bone, float[] vertices) {}
}
