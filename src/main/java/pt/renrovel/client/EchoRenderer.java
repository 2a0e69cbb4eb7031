/*
 * Renders a multiblock chamber shell and a replica of the selected mob inside it. The constructor
 * loads the shell meshes from a JSON resource once. extractRenderState copies the block entity's
 * assembly progress, clock, module, profile and facing into a State and builds the preview mob's
 * render state; submit then draws only from that State. Preview mobs are cached per entity type
 * and dropped when the client level changes. Once assembly reaches EchoLayout.ASSEMBLY_TICKS the
 * replica spins above the centre, and while the block is active a crossed beam is drawn too.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.echo.EchoBlockEntity;
import pt.renrovel.echo.EchoLayout;
import pt.renrovel.echo.EchoProfile;
import pt.renrovel.echo.EchoTarget;

/**
 * Draws the Quantum Echo Chamber: the staged shell geometry loaded from JSON
 * and a scaled, spinning replica of the selected entity inside it.
 */
public final class EchoRenderer implements BlockEntityRenderer<EchoBlockEntity, EchoRenderer.State> {
    /**
     * Filled by the constructor in JSON group order and only read afterwards, so shell parts are
     * drawn in that order.
     */
    private final List<Mesh> meshes = new ArrayList<>();
    /**
     * Level the cached previews belong to; comparing against it lets extractRenderState discard
     * mobs created in an earlier world.
     */
    private ClientLevel previewLevel;
    /**
     * The third constructor argument true makes the map access-ordered, so each lookup marks an
     * entry as recent and adding a ninth type evicts the least recently used one. An empty
     * Optional records a type whose preview could not be built, so creation is not retried on
     * every frame.
     */
    private final Map<EntityType<?>, Optional<Mob>> previews =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<EntityType<?>, Optional<Mob>> entry) {
                    return size() > 8;
                }
            };

    /**
     * Each group must supply bone, stage, mask, glow, a three-element pivot and a flat vertex
     * array that submit reads in strides of eight floats. Any missing field or parse failure is
     * rethrown as IllegalStateException, so the renderer cannot be built without this resource.
     */
    public EchoRenderer(BlockEntityRendererProvider.Context ignored) {
        try (BufferedReader reader = Minecraft.getInstance().getResourceManager()
                .getResourceOrThrow(RenroVel.id("geometry/quantum_echo_chamber.json"))
                .openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement value : root.getAsJsonArray("groups")) {
                JsonObject group = value.getAsJsonObject();
                JsonArray vertices = group.getAsJsonArray("vertices");
                float[] raw = new float[vertices.size()];
                for (int i = 0; i < raw.length; i++) {
                    raw[i] = vertices.get(i).getAsFloat();
                }
                JsonArray pivot = group.getAsJsonArray("pivot");
                meshes.add(new Mesh(group.get("bone").getAsString(),
                        group.get("stage").getAsInt(), group.get("mask").getAsInt(),
                        group.get("glow").getAsBoolean(),
                        new float[]{pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(),
                                pivot.get(2).getAsFloat()},
                        raw));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Echo geometry unavailable", e);
        }
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(EchoBlockEntity entity, State state, float partialTick,
            Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, cameraPos, breakProgress);
        state.visible = entity.validStructure() && entity.assembly() > 0;
        state.active = entity.getBlockState().getValue(AssemblerBlock.ACTIVE);
        // Clamped to 0..ASSEMBLY_TICKS so the per-stage progress computed in submit stays within
        // its range.
        state.assembly = Math.clamp(entity.clientAssembly(partialTick), 0.0, EchoLayout.ASSEMBLY_TICKS);
        state.clock = entity.clientClock(partialTick);
        int module = entity.renderModule();
        // Module n becomes bit n-1, so module 3 gives mask 4. Module 0 gives 0, and then only
        // meshes whose own mask is 0 pass the filter in submit.
        state.mask = module == 0 ? 0 : 1 << (module - 1);
        EntityType<?> type = entity.renderType();
        EchoProfile legacy = EchoProfile.forType(type);
        // Kind 0 stands for no profile and falls through to the default colour in colour().
        state.kind = legacy == null ? 0 : legacy.id();
        // Degrees clockwise from north; submit rotates by the negative value around the
        // controller's centre.
        state.yaw = switch (entity.facing()) {
            case WEST -> 270; case SOUTH -> 180; case EAST -> 90; default -> 0;
        };
        // Cleared first so a reused State never keeps a stale replica when one of the early
        // returns below is taken.
        state.echo = null;
        if (type == null || !state.visible || state.assembly < EchoLayout.ASSEMBLY_TICKS
                || !(entity.getLevel() instanceof ClientLevel level)) return;
        if (previewLevel != level) {
            previewLevel = level;
            previews.clear();
        }
        try {
            // The id is negative and distinct per registered type, so cached previews never share
            // an id with each other.
            Mob preview = previews.computeIfAbsent(type, value -> {
                Mob created = EchoTarget.createContext(value, level);
                if (created != null) {
                    // Fixed negative id per entity type for the preview mob.
                    created.setId(-1000 - BuiltInRegistries.ENTITY_TYPE.getId(value));
                }
                return Optional.ofNullable(created);
            }).orElse(null);
            if (preview == null) return;
            // Places the mob one and a half blocks above the controller's centre before its render
            // state is extracted.
            preview.setPos(entity.getBlockPos().getX() + 0.5,
                    entity.getBlockPos().getY() + 1.5, entity.getBlockPos().getZ() + 0.5);
            state.echo = Minecraft.getInstance().getEntityRenderDispatcher()
                    .extractEntity(preview, 0F);
            // Both dimensions are floored at 0.01 to avoid division by zero. For width 0.6 and
            // height 1.95 the terms are 6.33 and 2.05, and the 1.65 cap wins; for width 4 and
            // height 12 the result is 0.33.
            float bounds = Math.max(0.01F, preview.getBbWidth());
            float height = Math.max(0.01F, preview.getBbHeight());
            state.echoScale = Math.min(1.65F, Math.min(3.8F / bounds, 4F / height));
            // The replica shares the block's light and uses the chamber clock as its age; it gets
            // no name tag and no shadow.
            state.echo.lightCoords = state.lightCoords;
            state.echo.ageInTicks = (float) state.clock;
            state.echo.nameTag = null;
            state.echo.shadowPieces.clear();
            state.echo.shadowRadius = 0F;
            // Living replicas keep a fixed pose, and a slow walk cycle is driven by the clock
            // rather than by movement.
            if (state.echo instanceof LivingEntityRenderState living) {
                living.bodyRot = 180F;
                living.xRot = 0F;
                living.yRot = 0F;
                living.walkAnimationPos = (float) state.clock * 0.2F;
                living.walkAnimationSpeed = 0.08F;
            }
        } catch (RuntimeException ignoredMod) {
            previews.put(type, Optional.empty());
            state.echo = null;
        }
    }

    /**
     * Maps a profile id to an opaque ARGB tint; 0 and any unlisted id use the default.
     */
    private int colour(int ordinal) {
        return switch (ordinal) {
            case 1 -> 0xFF8EB69A; case 2 -> 0xFFAFBCC5; case 3 -> 0xFFC18E9A;
            case 4 -> 0xFF9ABA82; default -> 0xFFAB93BB;
        };
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector,
            CameraRenderState camera) {
        pose.pushPose();
        // Turn the shell to the controller's facing.
        pose.translate(0.5, 0.0, 0.5);
        pose.rotateDegrees(Axis.YP, -state.yaw);
        // Move the model origin relative to the controller block.
        pose.translate(-3.5, 0.0, -0.5);
        for (Mesh mesh : meshes) {
            // Meshes with a negative stage are drawn at any time; stage s appears only once
            // assembly reaches s*40 ticks.
            if (mesh.stage >= 0 && (!state.visible || state.assembly < mesh.stage * 40)) continue;
            if (mesh.mask != 0 && (state.mask & mesh.mask) == 0) continue;
            pose.pushPose();
            // For example, stage 2 at assembly 100 gives (100-80)/40 = 0.5, so the mesh is scaled
            // vertically to 0.08+0.92*0.5 = 0.54 of its height, growing from the shell's base.
            double progress = mesh.stage < 0 ? 1 : Math.clamp(
                    (state.assembly - mesh.stage * 40) / 40.0, 0, 1);
            pose.scale(1F, (float) (0.08 + 0.92 * progress), 1F);
            float[] pivot = mesh.pivot;
            // Translating to the pivot, rotating, then translating back spins the mesh about its
            // pivot; field_rotor turns 2.25 degrees per clock tick.
            pose.translate(pivot[0], pivot[1], pivot[2]);
            double spin = switch (mesh.bone) {
                case "field_rotor" -> 2.25;
                default -> 0.0;
            };
            if (spin != 0) pose.rotateDegrees(Axis.YP, (float) ((state.clock * spin) % 360));
            pose.translate(-pivot[0], -pivot[1], -pivot[2]);
            // The scanner bobs 0.875 blocks up and down with a 160-tick period.
            if (mesh.bone.equals("scanner")) {
                pose.translate(0, 0.875 * Math.sin(state.clock * Math.PI / 80.0), 0);
            }
            // Glow meshes use packed light 0xF000F0 and the profile tint while the block is
            // active, and a fixed grey tint when it is idle; other meshes are white and lit by the
            // world.
            int light = mesh.glow && state.active ? 0xF000F0 : state.lightCoords;
            int colour = mesh.glow ? (state.active ? colour(state.kind) : 0xFF9FA9A4) : 0xFFFFFFFF;
            float[] vertices = mesh.vertices;
            // Glass uses a translucent ContainmentGlass texture, and its stored UVs are remapped
            // through ContainmentGlass.u and v.
            collector.submitCustomGeometry(pose, mesh.bone.equals("glass")
                            ? RenderTypes.entityTranslucent(ContainmentGlass.TEXTURE)
                            : RenderTypes.entityCutout(RenroVel.id("textures/block/quantum_nexus.png")),
                    (last, out) -> {
                        // Eight floats per vertex: position x, y, z, then u, v, then normal x, y,
                        // z.
                        for (int i = 0; i < vertices.length; i += 8) {
                            out.addVertex(last, vertices[i], vertices[i + 1], vertices[i + 2])
                                    .setColor(colour)
                                    .setUv(mesh.bone.equals("glass")
                                            ? ContainmentGlass.u(vertices[i + 3]) : vertices[i + 3],
                                            mesh.bone.equals("glass")
                                            ? ContainmentGlass.v(vertices[i + 4]) : vertices[i + 4])
                                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                                    .setNormal(last, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                        }
                    });
            pose.popPose();
        }
        // Drawn at the shell's local centre (3.5, 1.5, 3.5), bobbing 0.06 blocks over 80 ticks and
        // turning 0.5 degrees per tick; the finally block keeps the pose stack balanced if the
        // dispatcher throws.
        if (state.visible && state.assembly >= EchoLayout.ASSEMBLY_TICKS && state.echo != null) {
            pose.pushPose();
            pose.translate(3.5, 1.5 + 0.06 * Math.sin(state.clock * Math.PI / 40.0), 3.5);
            pose.rotateDegrees(Axis.YP, (float) ((state.clock * 0.5) % 360));
            pose.scale(state.echoScale, state.echoScale, state.echoScale);
            try {
                Minecraft.getInstance().getEntityRenderDispatcher().submit(state.echo, camera,
                        0, 0, 0, pose, collector);
            } finally {
                pose.popPose();
            }
        }
        // Two crossed quads, each 0.044 blocks wide and running from height 1.6 to 4.5, tinted
        // with the profile colour at alpha 0x99.
        if (state.visible && state.assembly >= EchoLayout.ASSEMBLY_TICKS && state.active) {
            float x = 3.5F, z = 3.5F, r = 0.022F;
            int colour = (colour(state.kind) & 0x00FFFFFF) | 0x99000000;
            collector.submitCustomGeometry(pose, RenderTypes.lightning(), (last, out) -> {
                for (float[] vertex : new float[][]{
                        {x - r, 1.6F, z}, {x + r, 1.6F, z}, {x + r, 4.5F, z}, {x - r, 4.5F, z},
                        {x, 1.6F, z - r}, {x, 1.6F, z + r}, {x, 4.5F, z + r}, {x, 4.5F, z - r}}) {
                    out.addVertex(last, vertex[0], vertex[1], vertex[2]).setColor(colour);
                }
            });
        }
        pose.popPose();
    }

    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 128; }

    /**
     * Set only by extractRenderState; echo stays null whenever no replica should be drawn.
     */
    public static final class State extends BlockEntityRenderState {
        boolean visible, active;
        int yaw, mask, kind;
        float echoScale;
        double assembly, clock;
        EntityRenderState echo;
    }

    private record Mesh(String bone, int stage, int mask, boolean glow, float[] pivot,
                        float[] vertices) {}
}
