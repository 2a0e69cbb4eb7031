/*
 * Renders a multiblock ranch from a mesh loaded once from a JSON resource, plus a walking preview
 * of the sampled mob, a product sliding along the belt and glowing rings and a beam.
 * extractRenderState copies the block entity's assembly progress, clock, module, profile, facing
 * and output into a State, and submit reads only that State. Each mesh has an assembly stage: it
 * stays hidden until its stage starts, then grows taller for 40 ticks. Preview mobs are cached per
 * profile and per client level, so they are not rebuilt every frame.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.ranch.RanchBlockEntity;
import pt.renrovel.ranch.RanchLayout;
import pt.renrovel.ranch.RanchProfile;

/**
 * Renders the precomputed Ranch mesh and a hologram of the sampled mob. Each
 * layer of the model belongs to an assembly stage; the stage hides the layer
 * until its turn and then grows it upward as construction proceeds.
 */
public final class RanchRenderer implements
        BlockEntityRenderer<RanchBlockEntity, RanchRenderer.State> {
    /**
     * Filled once by the constructor, in the order of the JSON "groups" array, and only read after
     * that.
     */
    private final List<Mesh> meshes = new ArrayList<>();
    /**
     * Level the cached previews were built in; when the block entity's level differs, the cache is
     * emptied.
     */
    private ClientLevel previewLevel;
    /**
     * Preview mobs keyed by profile id. A null result from createContext is not stored by
     * computeIfAbsent, so creation is tried again on later frames.
     */
    private final Map<Integer, Mob> previews = new HashMap<>();

    /** A vertex stream and the stage that reveals it. */
    private record Mesh(String bone, int stage, int mask, boolean glow,
                        float[] pivot, float[] vertices) {}

    /**
     * Each group needs "bone", "stage", "mask", "glow", a three-float "pivot" and a flat
     * "vertices" array with eight floats per vertex: position, UV, then normal. Any missing field,
     * bad value or missing resource becomes an IllegalStateException, so the renderer cannot be
     * built without its geometry.
     */
    public RanchRenderer(BlockEntityRendererProvider.Context context) {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/quantum_ranch.json"))
                .openAsReader()) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonArray("groups")) {
                JsonObject group = element.getAsJsonObject();
                JsonArray packed = group.getAsJsonArray("vertices");
                float[] vertices = new float[packed.size()];
                for (int i = 0; i < vertices.length; i++) {
                    vertices[i] = packed.get(i).getAsFloat();
                }
                JsonArray pivot = group.getAsJsonArray("pivot");
                meshes.add(new Mesh(group.get("bone").getAsString(),
                        group.get("stage").getAsInt(), group.get("mask").getAsInt(),
                        group.get("glow").getAsBoolean(),
                        new float[] {pivot.get(0).getAsFloat(),
                                pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat()},
                        vertices));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Ranch geometry unavailable", exception);
        }
    }

    @Override
    public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(RanchBlockEntity root, State s, float partial,
            Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(root, s, partial, camera, overlay);
        // The structure counts as visible only when it is valid and assembly has started; meshes
        // with a stage of zero or more are drawn only while this is true.
        s.visible = root.validStructure() && root.assembly() > 0;
        s.active = root.getBlockState().getValue(AssemblerBlock.ACTIVE);
        // Clamped so growth and the finished-structure checks never see a value above
        // ASSEMBLY_TICKS.
        s.assembly = Math.clamp(root.clientAssembly(partial), 0.0, RanchLayout.ASSEMBLY_TICKS);
        s.clock = root.clientClock(partial);
        int module = root.renderModule();
        // Turns the module number into a single bit, matched against each mesh's mask: module 0
        // sets no bit, and module 3 gives 1 << 2 = 4.
        s.mask = module == 0 ? 0 : 1 << (module - 1);
        s.kind = root.renderProfile();
        // Facings other than EAST, SOUTH and WEST, including NORTH, leave the model unrotated.
        s.yaw = switch (root.facing()) {
            case EAST -> 90; case SOUTH -> 180; case WEST -> 270; default -> 0;
        };
        ItemStack product = root.renderOutput();
        // The item render state is kept across frames, so it is cleared when there is no output;
        // otherwise the last item would keep sliding along the belt.
        if (product.isEmpty()) {
            s.product.clear();
        } else {
            Minecraft.getInstance().getItemModelResolver().updateForTopItem(
                    s.product, product, ItemDisplayContext.FIXED, root.getLevel(), null, 0);
        }
        RanchProfile profile = RanchProfile.byId(s.kind);
        // Reset on every extract, so the hologram only shows on frames where a preview was built
        // for this block.
        s.echo = null;
        if (profile != null && s.visible && s.assembly >= RanchLayout.ASSEMBLY_TICKS
                && root.getLevel() instanceof ClientLevel level) {
            // The cache is tied to a single level, so mobs built for a level that has since been
            // replaced are dropped.
            if (previewLevel != level) { previewLevel = level; previews.clear(); }
            Mob preview = previews.computeIfAbsent(s.kind, key -> {
                Mob mob = profile.createContext(level);
                // Each profile gets its own negative id, for example profile 2 becomes -3002.
                if (mob != null) mob.setId(-3000 - key);
                return mob;
            });
            if (preview != null) {
                // Places the mob at the block centre, 1.5 above its base, before extracting its
                // render state; submit then sets the on-screen position itself.
                preview.setPos(root.getBlockPos().getX() + 0.5,
                        root.getBlockPos().getY() + 1.5, root.getBlockPos().getZ() + 0.5);
                s.echo = Minecraft.getInstance().getEntityRenderDispatcher()
                        .extractEntity(preview, 0.0F);
                s.echo.lightCoords = s.lightCoords;
                s.echo.ageInTicks = (float) s.clock;
                // The hologram is drawn with no name tag and no shadow.
                s.echo.nameTag = null;
                s.echo.shadowPieces.clear();
                s.echo.shadowRadius = 0.0F;
                if (s.echo instanceof LivingEntityRenderState living) {
                    // Fixed sideways pose with a slow walk cycle.
                    living.bodyRot = 90.0F;
                    living.yRot = 0.0F;
                    living.xRot = 0.0F;
                    living.walkAnimationPos = (float) s.clock * 0.2F;
                    living.walkAnimationSpeed = 0.08F;
                }
            }
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector queue,
                       CameraRenderState camera) {
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        pose.rotateDegrees(Axis.YP, -s.yaw);
        pose.translate(-4.5, 0.0, -0.5);
        for (Mesh mesh : meshes) {
            // Stage n appears at n * 40 ticks of assembly. Stage 3 shows from tick 120 and reaches
            // full height at tick 160. Negative stages are drawn even before assembly starts.
            if (mesh.stage >= 0 && (!s.visible || s.assembly < mesh.stage * 40))
                continue;
            // Meshes with a mask are drawn only when the installed module's bit is in that mask.
            if (mesh.mask != 0 && (s.mask & mesh.mask) == 0) continue;
            pose.pushPose();
            // Each stage grows upward over 40 ticks of assembly.
            double growth = mesh.stage < 0 ? 1.0
                    : Math.clamp((s.assembly - mesh.stage * 40) / 40.0, 0.0, 1.0);
            // The scale is applied before the pivot shift, so growth stretches upward from the
            // model's floor. The minimum height is 8%. At growth 0.5 the height factor is 0.08 +
            // 0.46 = 0.54.
            pose.scale(1.0F, (float) (0.08 + 0.92 * growth), 1.0F);
            float[] pivot = mesh.pivot;
            pose.translate(pivot[0], pivot[1], pivot[2]);
            // The two ring bones turn about their pivot's X axis at 1.25 and -1.1 degrees per
            // clock tick, in opposite directions.
            double rotation = switch (mesh.bone) {
                case "ring_front" -> 1.25;
                case "ring_rear" -> -1.1;
                default -> 0.0;
            };
            if (rotation != 0.0) {
                pose.rotateDegrees(Axis.XP, (float) ((s.clock * rotation) % 360.0));
            }
            pose.translate(-pivot[0], -pivot[1], -pivot[2]);
            // The belt slats scroll along X so the conveyor appears to move.
            if (mesh.bone.equals("belt_slats")) {
                // The slats move from 0 to 0.25 blocks and jump back every 8 ticks. At clock 4 the
                // offset is 0.125.
                pose.translate((s.clock % 8.0) / 8.0 * 0.25, 0.0, 0.0);
            }
            // Glowing meshes are drawn at full brightness only while the block is active;
            // otherwise they use the block's own light.
            int light = mesh.glow && s.active ? 0x00F000F0 : s.lightCoords;
            int colour = mesh.glow
                    ? (s.active ? (mesh.bone.equals("ring_front")
                            ? 0xFFA58DB6 : 0xFF84ADB7) : 0xFF9FA9A4) : 0xFFFFFFFF;
            float[] vertices = mesh.vertices;
            queue.submitCustomGeometry(pose, mesh.bone.equals("glass")
                    ? RenderTypes.entityTranslucent(ContainmentGlass.TEXTURE)
                    : RenderTypes.entityCutout(RenroVel.id(
                    "textures/block/quantum_nexus.png")),
                    (matrix, buffer) -> {
                // Steps through the flat vertex array eight floats at a time. Glass UVs pass
                // through ContainmentGlass.u and v, and every other bone uses its stored UVs as
                // they are.
                for (int i = 0; i < vertices.length; i += 8) {
                    buffer.addVertex(matrix, vertices[i], vertices[i + 1],
                                    vertices[i + 2]).setColor(colour)
                            .setUv(mesh.bone.equals("glass")
                                    ? ContainmentGlass.u(vertices[i + 3]) : vertices[i + 3],
                                    mesh.bone.equals("glass")
                                    ? ContainmentGlass.v(vertices[i + 4]) : vertices[i + 4])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light).setNormal(matrix, vertices[i + 5],
                                    vertices[i + 6], vertices[i + 7]);
                }
            });
            pose.popPose();
        }
        if (s.visible && s.assembly >= RanchLayout.ASSEMBLY_TICKS && s.echo != null) {
            pose.pushPose();
            // The hologram walks across the ranch once every 240 ticks.
            double travel = (s.clock % 240.0) / 240.0;
            // Over each 240-tick cycle the mob moves along X from 1.35 to 7.65. At clock 120 it is
            // at 4.5.
            pose.translate(1.35 + travel * 6.30, 1.15, 3.5);
            pose.scale(1.0F, 1.0F, 1.0F);
            Minecraft.getInstance().getEntityRenderDispatcher().submit(
                    s.echo, camera, 0.0, 0.0, 0.0, pose, queue);
            pose.popPose();
        }
        if (s.visible && s.assembly >= RanchLayout.ASSEMBLY_TICKS && s.active) {
            queue.submitCustomGeometry(pose, RenderTypes.lightning(),
                    (matrix, buffer) -> {
                // Two rings at x = 3 and x = 6, each with 16 segments of pi/8 and radius 1.2
                // around (y 2.5, z 3.5). The centre is listed twice so that each quad becomes a
                // pie slice.
                float[] rings = {3.0F, 6.0F};
                for (float x : rings) {
                    for (int i = 0; i < 16; i++) {
                        double a = i * Math.PI / 8.0;
                        double b = (i + 1) * Math.PI / 8.0;
                        float[][] quad = {{x, 2.5F, 3.5F}, {x, 2.5F, 3.5F},
                                {x, 2.5F + (float) Math.cos(a) * 1.2F,
                                        3.5F + (float) Math.sin(a) * 1.2F},
                                {x, 2.5F + (float) Math.cos(b) * 1.2F,
                                        3.5F + (float) Math.sin(b) * 1.2F}};
                        for (float[] point : quad) {
                            buffer.addVertex(matrix, point[0], point[1], point[2])
                                    .setColor(x == 3.0F ? 0x22937CA9 : 0x2277A5AF);
                        }
                    }
                }
            });
        }
        // The current output slides along the belt once every 80 ticks.
        if (s.visible && s.assembly >= RanchLayout.ASSEMBLY_TICKS && !s.product.isEmpty()) {
            pose.pushPose();
            double cycle = (s.clock % 80.0) / 80.0;
            // Over each 80-tick cycle the item moves from x 7.4 to 8.1. It is turned flat about X,
            // drawn at half size and at full brightness.
            pose.translate(7.4 + cycle * 0.7, 1.28, 3.5);
            pose.rotateDegrees(Axis.XP, 90.0F);
            pose.scale(0.5F, 0.5F, 0.5F);
            s.product.submit(pose, queue, 0x00F000F0,
                    OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        // A thin beam between the two rings while the ranch is active.
        if (s.visible && s.assembly >= RanchLayout.ASSEMBLY_TICKS && s.active) {
            float x0 = 3.4F;
            float z = 3.5F;
            float height = 0.018F;
            int colour = 0x7789BAC4;
            queue.submitCustomGeometry(pose, RenderTypes.lightning(), (m, buffer) -> {
                // Two crossed quads, one vertical and one horizontal, each 0.036 thick, run from x
                // 3.4 to 6.0 at height 2.6, so the beam can be seen from any side.
                float[][] quad = {{x0, 2.6F - height, z}, {6.0F, 2.6F - height, z},
                        {6.0F, 2.6F + height, z}, {x0, 2.6F + height, z},
                        {x0, 2.6F, z - height}, {6.0F, 2.6F, z - height},
                        {6.0F, 2.6F, z + height}, {x0, 2.6F, z + height}};
                for (float[] point : quad) {
                    buffer.addVertex(m, point[0], point[1], point[2]).setColor(colour);
                }
            });
        }
        // Matches the push at the start of submit, so the pose stack is the same as before the
        // call.
        pose.popPose();
    }

    /** The geometry extends well beyond its block, so it renders off screen. */
    public boolean shouldRenderOffScreen() { return true; }

    /**
     * Draws the structure from up to 128 blocks away.
     */
    public int getViewDistance() { return 128; }

    /** Per-frame values plus one retained item render state. */
    public static final class State extends BlockEntityRenderState {
        /**
         * Filled by extractRenderState on each frame; assembly and clock include the partial tick.
         */
        boolean visible, active;
        int yaw, mask, kind;
        double assembly, clock;
        /**
         * Final and reused, so updateForTopItem fills the same instance each frame.
         */
        final ItemStackRenderState product = new ItemStackRenderState();
        EntityRenderState echo;
    }
}
