/*
 * Renders a formed quantum cell from mesh groups that are read out of three per-tier JSON geometry
 * resources when the renderer is built. Extraction copies the tier, module mask, charge, formed
 * flag, a tick clock and a yaw from the facing into State. Submit then draws the groups that pass
 * the mask and charge filters, rotated to the facing. Bones named with a "Flux " prefix bob up and
 * down, and glow groups use a fixed light and a pulsing brightness. Tier picks both the mesh list
 * and the texture through tier - 1.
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
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumCellBlock;
import pt.renrovel.block.QuantumCellBlockEntity;

/** Renders a formed cell from per-tier mesh groups loaded from JSON geometry. */
public final class CellRenderer implements BlockEntityRenderer<QuantumCellBlockEntity, CellRenderer.State> {
    /**
     * Fields are filled in extractRenderState and only read in submit.
     */
    public static final class State extends BlockEntityRenderState {
        int tier, yaw, mask, charge;
        boolean formed;
        double clock;
    }

    /**
     * A mask of 0 means the group is drawn whatever modules are present; a negative segment means
     * it ignores charge. v is a flat vertex array.
     */
    private record Mesh(String bone, int mask, int segment, boolean glow, float[] v) {}

    /**
     * Index 0 to 2 holds tiers 1 to 3 in load order.
     */
    private final List<List<Mesh>> tiers = new ArrayList<>();
    private static final Identifier[] TEX = {
            RenroVel.id("textures/block/quantum_resonator.png"),
            RenroVel.id("textures/block/industrial_cell.png"),
            RenroVel.id("textures/block/advanced_cell.png")
    };

    public CellRenderer(BlockEntityRendererProvider.Context ignored) {
        for (int t = 1; t <= 3; t++) {
            List<Mesh> out = new ArrayList<>();
            try (BufferedReader r = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(RenroVel.id("geometry/cell_tier" + t + ".json")).openAsReader()) {
                JsonArray groups = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("groups");
                for (JsonElement e : groups) {
                    JsonObject g = e.getAsJsonObject();
                    JsonArray a = g.getAsJsonArray("vertices");
                    float[] v = new float[a.size()];
                    for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsFloat();
                    out.add(new Mesh(g.get("bone").getAsString(), g.get("mask").getAsInt(),
                            g.get("segment").getAsInt(), g.get("glow").getAsBoolean(), v));
                }
            } catch (IOException | RuntimeException ex) {
                // Any read or parse failure in any tier makes renderer construction fail.
                throw new IllegalStateException("Unable to load Cell geometry", ex);
            }
            tiers.add(List.copyOf(out));
        }
    }

    @Override public State createRenderState() { return new State(); }

    @Override public void extractRenderState(QuantumCellBlockEntity be, State s, float delta, Vec3 camera,
            ModelFeatureRenderer.CrumblingOverlay cracks) {
        BlockEntityRenderer.super.extractRenderState(be, s, delta, camera, cracks);
        BlockState state = be.getBlockState();
        s.tier = be.tier();
        s.mask = be.moduleMask();
        s.charge = state.getValue(QuantumCellBlock.CHARGE);
        s.formed = !be.legacy() && state.getValue(QuantumCellBlock.FORMED);
        // Adding the partial tick smooths the animations between game ticks.
        s.clock = be.getLevel().getGameTime() + delta;
        s.yaw = switch (state.getValue(QuantumCellBlock.FACING)) {
            case EAST -> 90; case SOUTH -> 180; case WEST -> 270; default -> 0;
        };
    }

    @Override public void submit(State s, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        if (!s.formed) return;
        pose.pushPose();
        // Translating to the block centre and back makes the rotation turn around the vertical
        // centre line rather than the block corner.
        pose.translate(0.5d, 0d, 0.5d);
        pose.rotateDegrees(Axis.YP, -s.yaw);
        pose.translate(-0.5d, 0d, -0.5d);
        for (Mesh m : tiers.get(s.tier - 1)) {
            // A group with a mask needs at least one matching bit in the entity's module mask.
            if (m.mask != 0 && (m.mask & s.mask) == 0) continue;
            // Segments draw only below the charge; for example, charge 3 shows segments 0, 1 and
            // 2.
            if (m.segment >= s.charge && m.segment >= 0) continue;
            pose.pushPose();
            if (m.bone.startsWith("Flux ")) {
                // The sine has an 80-tick period and an amplitude of 5/16 of a block. Bones ending
                // in "left" move opposite to the others.
                double y = Math.sin(s.clock * Math.PI / 40d) * (m.bone.endsWith("left") ? 5d : -5d) / 16d;
                pose.translate(0d, y, 0d);
            }
            int light = m.glow ? 15728880 : s.lightCoords;
            // Brightness swings between 0.84 and 1.0 of 255, roughly 214 to 255, over a 60-tick
            // cosine period; other groups stay at full brightness.
            int brightness = m.glow ? (int) ((0.92d + 0.08d * Math.cos(s.clock * Math.PI / 30d)) * 255d) : 255;
            // The same brightness in all three channels gives an opaque grey multiplier on the
            // texture.
            int color = 0xff000000 | brightness << 16 | brightness << 8 | brightness;
            float[] verts = m.v;
            queue.submitCustomGeometry(pose, RenderTypes.entityCutout(TEX[s.tier - 1]), (last, consumer) -> {
                // Each vertex is x, y, z, u, v, nx, ny, nz.
                for (int i = 0; i < verts.length; i += 8) {
                    consumer.addVertex(last, verts[i], verts[i + 1], verts[i + 2]).setColor(color)
                            .setUv(verts[i + 3], verts[i + 4]).setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light).setNormal(last, verts[i + 5], verts[i + 6], verts[i + 7]);
                }
            });
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * The formed model can reach outside its block, so it stays rendered even when the block
     * itself is off screen.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 64; }
}
