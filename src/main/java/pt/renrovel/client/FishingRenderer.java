/*
 * Draws the fishing multiblock from geometry groups read once from a JSON resource, then adds a
 * translucent water volume and three orbiting vanilla fish. Each frame, extractRenderState copies
 * the block entity's data into a State: visibility, assembly ticks, clock, facing yaw, module bit
 * mask, profile and water fill fraction. It also builds fish render states from mobs cached per
 * client level. submit reads only that State. It filters meshes by assembly stage and module mask,
 * grows each stage upward as it builds, and animates the rotor and bubble bones.
 */
package pt.renrovel.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.fishing.FishingBlockEntity;
import pt.renrovel.fishing.FishingLayout;

public final class FishingRenderer implements BlockEntityRenderer<FishingBlockEntity, FishingRenderer.State> {
    /**
     * One geometry group. A negative stage means the group is always drawn at full height. A mask
     * of zero means the group needs no module. Vertices is a flat array of eight floats per
     * vertex: x, y, z, u, v and the normal's x, y, z.
     */
    private record Mesh(String bone, int stage, int mask, boolean glow, float[] pivot, float[] vertices) {
    }

    /**
     * Per-frame snapshot filled by extractRenderState; the fish entries stay null wherever no fish
     * should be drawn this frame.
     */
    public static final class State extends BlockEntityRenderState {
        boolean visible, active;
        int yaw, mask, kind;
        double assembly, clock, water;
        EntityRenderState[] fish = new EntityRenderState[3];
    }

    /**
     * Filled once by the constructor and read in submit, in file order.
     */
    private final List<Mesh> meshes = new ArrayList<>();
    private ClientLevel previewLevel;
    /**
     * Preview mobs keyed by slot 0 to 2; cleared whenever extraction sees a different client
     * level, so mobs are never reused across worlds.
     */
    private final Map<Integer, Mob> previews = new HashMap<>();

    public FishingRenderer(BlockEntityRendererProvider.Context ignored) {
        // Any failure to find, read or parse the resource, or a group missing a field, becomes an
        // IllegalStateException, so the renderer cannot be built without its geometry.
        try (var reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/quantum_fishing_pod.json")).openAsReader()) {
            for (var element : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("groups")) {
                var group = element.getAsJsonObject();
                var vertices = group.getAsJsonArray("vertices");
                var data = new float[vertices.size()];
                for (int i = 0; i < data.length; i++)
                    data[i] = vertices.get(i).getAsFloat();
                var pivot = group.getAsJsonArray("pivot");
                meshes.add(new Mesh(group.get("bone").getAsString(), group.get("stage").getAsInt(),
                        group.get("mask").getAsInt(), group.get("glow").getAsBoolean(),
                        new float[]{pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat()},
                        data));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Fishing geometry unavailable", exception);
        }
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FishingBlockEntity entity, State state, float partial, Vec3 camera,
                                   ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partial, camera, overlay);
        // With no valid structure or zero assembly, every staged mesh is skipped in submit; only
        // meshes with a negative stage still draw.
        state.visible = entity.validStructure() && entity.assembly() > 0;
        state.active = entity.getBlockState().getValue(AssemblerBlock.ACTIVE);
        // Clamping keeps the per-stage growth math in submit within the full build range.
        state.assembly = Math.clamp(entity.clientAssembly(partial), 0.0, FishingLayout.ASSEMBLY_TICKS);
        state.clock = entity.clientClock(partial);
        int module = entity.renderModule();
        // Turns a module number into a single bit: module 0 gives mask 0, so every masked mesh is
        // hidden, and module 3 gives 1 << 2 = 4.
        state.mask = module == 0 ? 0 : 1 << (module - 1);
        state.kind = entity.renderProfile();
        // Yaw in degrees for the facing, which submit applies as a negative Y rotation; NORTH and
        // any other value give 0.
        state.yaw = switch (entity.facing()) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            default -> 0;
        };
        // Fill fraction against 9000 mB, so 4500 mB gives 0.5, the minimum at which fish appear.
        state.water = entity.waterMillibuckets() / 9000.0;
        // Clears fish from the previous frame so they vanish as soon as the conditions below stop
        // holding.
        Arrays.fill(state.fish, null);
        if (state.visible && state.assembly >= FishingLayout.ASSEMBLY_TICKS && state.water >= 0.5
                && entity.getLevel() instanceof ClientLevel level) {
            if (previewLevel != level) {
                previewLevel = level;
                previews.clear();
            }
            for (int i = 0; i < 3; i++) {
                int kind = i;
                // Preview fish are client-only entities with reserved negative ids
                Mob fish = previews.computeIfAbsent(i, ignored -> {
                    var type = switch (kind) {
                        case 0 -> EntityTypes.COD;
                        case 1 -> EntityTypes.SALMON;
                        default -> EntityTypes.TROPICAL_FISH;
                    };
                    var created = type.create(level, new EntitySpawnRequest(EntitySpawnReason.COMMAND, true));
                    if (created != null)
                        created.setId(-2000 - kind);
                    return created;
                });
                if (fish == null)
                    continue;
                // Places the mob above the block's centre before extraction; submit supplies the
                // actual on-screen position through the pose.
                fish.setPos(entity.getBlockPos().getX() + .5, entity.getBlockPos().getY() + 2,
                        entity.getBlockPos().getZ() + .5);
                state.fish[i] = Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(fish, 0f);
                // Full-bright light, so the fish do not darken inside the tank.
                state.fish[i].lightCoords = 0xF000F0;
                // Offsets each fish's age by 15 so their swim animations are out of step.
                state.fish[i].ageInTicks = (float) state.clock + i * 15;
                state.fish[i].nameTag = null;
                state.fish[i].shadowPieces.clear();
                state.fish[i].shadowRadius = 0f;
                // Zeroing the body and head rotations leaves the pose stack in submit as the only
                // source of orientation.
                if (state.fish[i] instanceof LivingEntityRenderState living) {
                    living.bodyRot = 0;
                    living.yRot = 0;
                    living.xRot = 0;
                }
            }
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Turns about the block centre, then shifts the model so that its point (2.5, 0.5) in x
        // and z sits over this block.
        pose.translate(.5, 0, .5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        pose.translate(-2.5, 0, -.5);
        for (var mesh : meshes) {
            // Skips a staged mesh until the assembly reaches stage × 40 ticks. For example, stage
            // 2 appears at 80. The mesh is also skipped when it needs a module bit the current
            // mask lacks.
            if ((mesh.stage >= 0 && (!state.visible || state.assembly < mesh.stage * 40)) || (
                    mesh.mask != 0 && (state.mask & mesh.mask) == 0))
                continue;
            pose.pushPose();
            // Each assembly stage grows upward over 40 ticks
            double progress = mesh.stage < 0 ? 1.0
                    : Math.clamp((state.assembly - mesh.stage * 40.0) / 40.0, 0.0, 1.0);
            // At assembly 100 a stage 2 mesh has progress (100 − 80) / 40 = 0.5, so its height
            // scale is 0.08 + 0.46 = 0.54; it never drops below 0.08 while shown.
            pose.scale(1f, (float) (0.08 + (0.92 * progress)), 1f);
            float[] p = mesh.pivot;
            pose.translate(p[0], p[1], p[2]);
            // Only the filter rotor spins, at 1.5 degrees per clock unit, a full turn every 240
            // units, about its own pivot.
            double speed = switch (mesh.bone) {
                case "filter_rotor" -> 1.5;
                default -> 0.0;
            };
            if (speed != 0)
                pose.rotateDegrees(Axis.YP, (float) ((state.clock * speed) % 360.0));
            pose.translate(-p[0], -p[1], -p[2]);
            if (mesh.bone.equals("bubbles")) {
                if (state.water <= 0) {
                    pose.popPose();
                    continue;
                }
                // Bubbles rise from 0 to 1 block over 60 clock units, then jump back; with no
                // water they are not drawn at all.
                pose.translate(0, (state.clock % 60.0) / 60.0, 0);
            }
            // Glowing parts of a running machine are drawn full-bright in the profile colour. When
            // idle they use the block's own light and a grey tint. Non-glowing parts are always
            // white.
            int light = mesh.glow && state.active ? 0xF000F0 : state.lightCoords;
            int color = mesh.glow ? state.active ? colour(state.kind) : 0xFF9FA9A4 : 0xFFFFFFFF;
            float[] vertices = mesh.vertices;
            collector.submitCustomGeometry(pose,
                    mesh.bone.equals("glass")
                            ? RenderTypes.entityTranslucent(ContainmentGlass.TEXTURE)
                            : RenderTypes.entityCutout(RenroVel.id("textures/block/quantum_nexus.png")),
                    (matrix, vc) -> {
                        // Steps eight floats per vertex. Glass UVs are passed through
                        // ContainmentGlass.u and v, while other bones use the stored UVs on the
                        // nexus texture.
                        for (int i = 0; i < vertices.length; i += 8)
                            vc.addVertex(matrix, vertices[i], vertices[i + 1], vertices[i + 2]).setColor(color)
                                    .setUv(
                                            mesh.bone.equals("glass") ? ContainmentGlass.u(vertices[i + 3])
                                                    : vertices[i + 3],
                                            mesh.bone.equals("glass") ? ContainmentGlass.v(vertices[i + 4])
                                                    : vertices[i + 4])
                                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                                    .setNormal(matrix, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                    });
            pose.popPose();
        }
        // Water needs assembly of at least 120 ticks and any water at all; fish further down need
        // the full build and half a tank.
        if (state.visible && state.assembly >= 120 && state.water > 0) {
            float min = 1.08f;
            float max = 3.92f;
            // The surface rises 2.1 blocks from the floor at 1.03, so a full tank tops out at
            // 3.13.
            float top = 1.03f + (float) state.water * 2.1f;
            // Water volume: top face and four sides, four corners each
            float[] vertices = {min, top, min, max, top, min, max, top, max, min, top, max, min, 1.03f, min, max,
                    1.03f, min, max, top, min, min, top, min, max, 1.03f, min, max, 1.03f, max, max, top, max, max,
                    top, min, max, 1.03f, max, min, 1.03f, max, min, top, max, max, top, max, min, 1.03f, max, min,
                    1.03f, min, min, top, min, min, top, max};
            var atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
            var water = atlas.getSprite(Identifier.fromNamespaceAndPath("minecraft", "block/water_still"));
            collector.submitCustomGeometry(pose,
                    RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
                    (matrix, vc) -> {
                        for (int i = 0; i < vertices.length; i += 3) {
                            // Corners are emitted in reverse order within each face
                            int corner = (i / 3) % 4;
                            // Reverses corners within each face. For example, i = 0 reads the
                            // fourth corner (source 9), i = 3 reads source 6, and i = 12 starts
                            // face 1 at source 21.
                            int source = (i / 12 * 12) + (3 - corner) * 3;
                            int face = i / 12;
                            vc.addVertex(matrix, vertices[source], vertices[source + 1], vertices[source + 2])
                                    .setColor(0x88469FE0).setUv(corner == 0 || corner == 3 ? water.getU0() :
                                            water.getU1(), corner < 2 ? water.getV0() : water.getV1())
                                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(state.lightCoords)
                                    .setNormal(matrix, face == 2 ? 1 : face == 4 ? -1 : 0, face == 0 ? 1 : 0,
                                            face == 1 ? -1 : face == 3 ? 1 : 0);
                        }
                    });
        }
        if (state.visible && state.assembly >= FishingLayout.ASSEMBLY_TICKS)
            for (int i = 0; i < state.fish.length; i++) {
                if (state.fish[i] == null)
                    continue;
                // Fish circle the tank, spaced a third of a turn apart
                double angle = state.clock * Math.PI / 220.0 + i * Math.PI * 2 / 3;
                pose.pushPose();
                // Circles a radius of 0.8 around model point (2.5, 2.5) and stacks the fish 0.35
                // apart. Each bobs 0.08 up and down twice per orbit.
                pose.translate(2.5 + 0.8 * Math.cos(angle), 1.6 + i * 0.35 + 0.08 * Math.sin(angle * 2),
                        2.5 + 0.8 * Math.sin(angle));
                // Turns each fish by its orbit angle in degrees so it follows the circle.
                pose.rotateDegrees(Axis.YP, (float) (-angle * 180 / Math.PI));
                pose.scale(1.2f, 1.2f, 1.2f);
                Minecraft.getInstance().getEntityRenderDispatcher().submit(state.fish[i], camera, 0, 0, 0, pose,
                        collector);
                pose.popPose();
            }
        pose.popPose();
    }

    /**
     * Returns one fixed light-cyan colour for every profile value.
     */
    private int colour(int profile) {
        return 0xFF88DDFF;
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}
