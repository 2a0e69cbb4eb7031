/*
 * Keeps one client-side selected blueprint in static fields and refreshes it every client tick:
 * the tick reads which controller the crosshair is on, handles the guide's key presses, rebuilds
 * the blueprint from the controller's current block state, inspects progress and picks the aimed
 * cell. Render extraction turns the visible cells of that progress into immutable Ghost records
 * stored on the level render state. The submit phase then draws outlines and tinted model quads
 * from those records alone. The HUD callback reads the same fields to show either an offer prompt
 * or a progress panel. A level change, an unloaded chunk or moving out of range resets everything
 * through clear().
 */
package pt.renrovel.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import pt.renrovel.RenroVel;
import pt.renrovel.assembly.AssemblyBlueprint;
import pt.renrovel.assembly.AutoBuilder;

/**
 * Client-side assembly guide for the multiblock controller the player is looking at: draws
 * ghost blocks and outlines for each blueprint cell and a HUD panel with the build progress.
 */
public final class AssemblyHologram {
    /**
     * AUTO follows the first layer reported by progress each tick, LAYER keeps the layer chosen
     * with the up and down keys, and ALL shows every layer at once.
     */
    public enum Mode { AUTO, LAYER, ALL }

    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(RenroVel.id("assembly"));
    private static final KeyMapping TOGGLE = key("toggle", 11);
    private static final KeyMapping UP = key("up", 75);
    private static final KeyMapping DOWN = key("down", 78);
    private static final KeyMapping VIEW = key("view", 74);
    private static final KeyMapping BUILD = key("build", 5);

    /**
     * Carries the ghost list from the extraction phase to the submit phase, so submit never reads
     * the static fields directly.
     */
    private static final RenderStateDataKey<List<Ghost>> GHOSTS =
            RenderStateDataKey.create(() -> "renrovel:assembly_ghosts");

    /**
     * Render-thread snapshot of one cell; parts is empty unless a block model should be drawn.
     */
    private record Ghost(BlockPos pos, AssemblyBlueprint.Status status, boolean air,
            boolean target, int alpha, List<BlockStateModelPart> parts) {}

    /**
     * Level seen on the previous tick; comparing it with mc.level detects joining, leaving or
     * switching levels.
     */
    private static ClientLevel world;
    private static AssemblyBlueprint blueprint;
    /**
     * Blueprint of the controller currently under the crosshair, refreshed every tick whether or
     * not a guide is active.
     */
    private static AssemblyBlueprint offered;
    private static AssemblyBlueprint.Progress progress;
    /**
     * Cell closest along the view ray among the visible cells, or null.
     */
    private static AssemblyBlueprint.Checked target;
    private static Mode mode = Mode.AUTO;
    /**
     * Zero-based layer index, kept within 0 to height - 1 by the up and down keys.
     */
    private static int layer;

    private static final int CYAN = 0xff4ce3df;
    private static final int MUTED = 0xffa3b9c6;

    private static KeyMapping key(String name, int code) {
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.renrovel.assembly." + name, code, CATEGORY));
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.renrovel.assembly." + key, args);
    }

    private AssemblyHologram() {}

    /** Registers the tick, world render and HUD callbacks. */
    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(AssemblyHologram::tick);
        LevelRenderEvents.END_EXTRACTION.register(AssemblyHologram::extract);
        LevelRenderEvents.COLLECT_SUBMITS.register(AssemblyHologram::submit);
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR,
                RenroVel.id("assembly_guide"), AssemblyHologram::hud);
    }

    public static boolean active() { return blueprint != null; }

    public static AssemblyBlueprint blueprint() { return blueprint; }

    public static AssemblyBlueprint.Progress progress() { return progress; }

    public static int layer() { return layer; }

    public static Mode mode() { return mode; }

    public static AssemblyBlueprint.Checked target() { return target; }

    /**
     * Leaves offered untouched, so the prompt can reappear on the next tick.
     */
    public static void clear() {
        blueprint = null;
        progress = null;
        target = null;
        layer = 0;
        mode = Mode.AUTO;
    }

    private static void tick(Minecraft mc) {
        if (mc.level != world) {
            world = mc.level;
            clear();
            offered = null;
        }
        if (mc.level == null || mc.player == null) {
            clear();
            return;
        }

        // Any other hit type, including a miss or an entity, leaves no offer.
        offered = mc.hitResult instanceof BlockHitResult hit
                ? AssemblyBlueprint.at(mc.level, hit.getBlockPos()) : null;

        while (TOGGLE.consumeClick()) {
            // Clicks are still consumed while a screen is open, so they do not pile up and fire
            // after it closes.
            if (mc.gui.screen() != null) continue;
            // Selects the aimed controller when it differs from the active one, including when
            // none is active; pressing toggle again on the same controller closes the guide.
            if (offered != null && (blueprint == null || !blueprint.root().equals(offered.root()))) {
                blueprint = offered;
                mode = Mode.AUTO;
                layer = 0;
            } else if (blueprint != null) {
                clear();
            } else {
                mc.player.sendOverlayMessage(tr("aim_controller", TOGGLE.getTranslatedKeyMessage()));
            }
        }
        while (VIEW.consumeClick()) {
            // Cycles AUTO, LAYER, ALL and back to AUTO.
            if (blueprint != null && mc.gui.screen() == null) mode =
                    Mode.values()[(mode.ordinal() + 1) % Mode.values().length];
        }
        while (UP.consumeClick()) {
            if (blueprint != null && mc.gui.screen() == null) {
                mode = Mode.LAYER;
                // Either layer key switches to LAYER mode, so AUTO no longer overrides the chosen
                // layer.
                layer = Math.min(blueprint.height() - 1, layer + 1);
            }
        }
        while (DOWN.consumeClick()) {
            if (blueprint != null && mc.gui.screen() == null) {
                mode = Mode.LAYER;
                layer = Math.max(0, layer - 1);
            }
        }
        while (BUILD.consumeClick()) {
            // The request is only sent when the server can receive this payload type; otherwise
            // the press is silently dropped.
            if (blueprint != null && mc.gui.screen() == null
                    && ClientPlayNetworking.canSend(AutoBuilder.Request.TYPE)) {
                ClientPlayNetworking.send(new AutoBuilder.Request(blueprint.root()));
            }
        }
        if (blueprint == null) return;
        // 4096 is 64 squared, so the guide closes once the player is more than 64 blocks from the
        // controller's centre.
        if (!mc.level.hasChunkAt(blueprint.root()) || mc.player.distanceToSqr(
                Vec3.atCenterOf(blueprint.root())) > 4096d) { clear(); return; }

        // Rebuilds from the live block state so that changes to the controller are picked up; a
        // null result closes the guide.
        AssemblyBlueprint current = AssemblyBlueprint.from(blueprint.root(),
                mc.level.getBlockState(blueprint.root()));
        if (current == null) { clear(); return; }
        // A change of kind, facing or tier makes a new layout, so the layer choice is reset.
        if (current.kind() != blueprint.kind() || current.facing() != blueprint.facing()
                || current.tier() != blueprint.tier()) {
            blueprint = current;
            mode = Mode.AUTO;
            layer = 0;
        }
        progress = blueprint.inspect(mc.level);
        if (mode == Mode.AUTO) layer = progress.firstLayer();
        updateTarget(mc);
    }

    /**
     * Casts an 8-block ray from the eyes and keeps the nearest visible cell box it crosses.
     */
    private static void updateTarget(Minecraft mc) {
        target = null;
        if (progress == null || mc.gui.screen() != null) return;
        Vec3 start = mc.player.getEyePosition();
        Vec3 end = start.add(mc.player.getViewVector(1f).scale(8d));
        // Cells behind the vanilla hit point are ignored; the 0.04 added to the squared distance
        // lets the block actually being looked at still win. With no hit at all, 64 equals the
        // squared ray length.
        double closest = mc.hitResult == null ? 64d
                : start.distanceToSqr(mc.hitResult.getLocation()) + 0.04d;
        for (AssemblyBlueprint.Checked checked : progress.cells()) {
            // Air cells that are already empty have nothing to show, so they can be neither drawn
            // nor targeted.
            if (!visible(checked) || checked.cell().air()
                    && checked.status() == AssemblyBlueprint.Status.PLACED) continue;
            // The slight inflate keeps a cell hittable where the ray meets the real block's face.
            AABB box = new AABB(checked.cell().pos()).inflate(0.006d);
            Optional<Vec3> hit = box.clip(start, end);
            if (hit.isEmpty()) continue;
            double distance = start.distanceToSqr(hit.get());
            if (distance < closest) { closest = distance; target = checked; }
        }
    }

    private static boolean visible(AssemblyBlueprint.Checked checked) {
        return mode == Mode.ALL || checked.cell().layer() == layer;
    }

    private static int colour(AssemblyBlueprint.Status status) {
        return switch (status) {
            case PLACED -> 0xff6ee79e;
            case MISSING -> CYAN;
            case UNLOADED -> 0xff9aabc1;
            default -> 0xffff7766;
        };
    }

    private static void extract(LevelExtractionContext context) {
        Minecraft mc = Minecraft.getInstance();
        List<Ghost> ghosts = new ArrayList<>();
        // Ghosts are only built for the level this client state belongs to and only while no
        // screen is open.
        if (blueprint != null && progress != null && context.level() == world
                && mc.gui.screen() == null) {
            for (AssemblyBlueprint.Checked checked : progress.cells()) {
                if (!visible(checked) || checked.cell().air()
                        && checked.status() == AssemblyBlueprint.Status.PLACED) continue;
                List<BlockStateModelPart> parts = new ArrayList<>();
                // Only missing solid blocks get a model preview; other statuses get just an
                // outline.
                if (checked.status() == AssemblyBlueprint.Status.MISSING
                        && !checked.cell().air()) {
                    mc.getModelManager().getBlockStateModelSet()
                            .get(checked.cell().expected().defaultBlockState())
                            .collectParts(RandomSource.create(checked.cell().pos().asLong()), parts);
                }
                ghosts.add(new Ghost(checked.cell().pos(), checked.status(), checked.cell().air(),
                        checked == target, mode == Mode.ALL ? 36 : 72, List.copyOf(parts)));
            }
        }
        // Data is set even when the list is empty, so ghosts from an earlier frame are not kept.
        context.levelState().setData(GHOSTS, List.copyOf(ghosts));
    }

    private static void submit(LevelRenderContext context) {
        List<Ghost> ghosts = context.levelState().getDataOrDefault(GHOSTS, List.of());
        if (ghosts.isEmpty()) return;
        PoseStack pose = context.poseStack();
        Vec3 camera = context.levelState().cameraRenderState.pos;
        SubmitNodeCollector queue = context.submitNodeCollector();
        for (Ghost ghost : ghosts) {
            pose.pushPose();
            pose.translate(ghost.pos.getX() - camera.x, ghost.pos.getY() - camera.y,
                    ghost.pos.getZ() - camera.z);
            int color = colour(ghost.status);
            // Only the alpha byte changes with targeting and status; the RGB part always comes
            // from colour(). For example, a placed cell that is not targeted is outlined at alpha
            // 0x65.
            int outlineAlpha = ghost.target ? 0xff000000
                    : ghost.status == AssemblyBlueprint.Status.PLACED ? 0x65000000 : 0xb8000000;
            int outline = outlineAlpha | (color & 0xffffff);
            // A positive s insets the outline of a missing cell inside the block. A negative s
            // grows it slightly outside, so it shows around a block that is already there.
            double s = ghost.status == AssemblyBlueprint.Status.MISSING ? 0.005d : -0.006d;
            queue.submitShapeOutline(pose, Shapes.box(s, s, s, 1d - s, 1d - s, 1d - s),
                    RenderTypes.linesTranslucentNoDepthWrite(), outline,
                    ghost.target ? 3f : 1.5f, false);
            if (!ghost.parts.isEmpty()) {
                pose.pushPose();
                // Translating by 0.02 then scaling by 0.96 spans 0.02 to 0.98, shrinking the ghost
                // model evenly about the block centre so it sits inside the outline.
                pose.translate(0.02d, 0.02d, 0.02d);
                pose.scale(0.96f, 0.96f, 0.96f);
                int alpha = ghost.target ? 110 : ghost.alpha;
                // The ghost alpha goes into the top byte of the status colour; a targeted ghost
                // uses 110 instead.
                int tint = alpha << 24 | (color & 0xffffff);
                queue.submitCustomGeometry(pose,
                        RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS),
                        (last, out) -> {
                            QuadInstance instance = new QuadInstance();
                            instance.setColor(tint);
                            instance.setLightCoords(15728880);
                            instance.setOverlayCoords(OverlayTexture.NO_OVERLAY);
                            for (BlockStateModelPart part : ghost.parts) {
                                // Quads for each face direction are emitted first, then the quads
                                // with no cull face (null side), so every quad of the part is
                                // drawn.
                                for (Direction side : Direction.values()) {
                                    for (BakedQuad quad : part.getQuads(side)) {
                                        out.putBakedQuad(last, quad, instance);
                                    }
                                }
                                for (BakedQuad quad : part.getQuads(null)) {
                                    out.putBakedQuad(last, quad, instance);
                                }
                            }
                        });
                pose.popPose();
            }
            pose.popPose();
        }
    }

    private static void text(GuiGraphicsExtractor g, Minecraft mc, Component value,
            int x, int y, int width, int color) {
        // The string is cut to the given pixel width instead of wrapping, so every panel line
        // keeps its fixed height.
        g.text(mc.font, mc.font.plainSubstrByWidth(value.getString(), width), x, y, color, false);
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null) return;
        // Without an active guide, only the offer prompt can show.
        if (blueprint == null) {
            // Prompt shown just below the crosshair while aiming at a controller.
            if (offered != null) {
                g.centeredText(mc.font, tr("offer", TOGGLE.getTranslatedKeyMessage()),
                        g.guiWidth() / 2, g.guiHeight() / 2 + 19, CYAN);
            }
            return;
        }
        if (progress == null) return;

        int x = 7;
        int y = 7;
        // The 226-pixel width shrinks on narrow screens so that a 7-pixel margin stays on each
        // side.
        int w = Math.min(226, g.guiWidth() - 14);
        // The panel grows by 44 pixels to hold the target section drawn below the line at y + 84.
        int h = target == null ? 86 : 130;
        g.fill(x, y, x + w, y + h, 0xb5091825);
        g.outline(x, y, w, h, 0x90618b9f);
        g.fill(x + 1, y + 1, x + 3, y + h - 1, CYAN);

        Component machine = Component.translatable("gui.renrovel.assembly.machine."
                + blueprint.kind().name().toLowerCase(Locale.ROOT));
        text(g, mc, tr("title", machine), x + 8, y + 5, w - 16, CYAN);
        text(g, mc, progress.complete() ? tr("complete") : tr("progress",
                progress.placed(), progress.required()), x + 8, y + 16, w - 16,
                progress.complete() ? 0xff6ee79e : 0xffe0edf4);
        // The mode's ordinal picks the translation key, and layer + 1 shows the layer as
        // one-based.
        text(g, mc, tr("mode." + mode.ordinal(), layer + 1, blueprint.height()), x + 8, y + 27,
                w - 16, MUTED);
        text(g, mc, tr("keys", TOGGLE.getTranslatedKeyMessage(),
                VIEW.getTranslatedKeyMessage()), x + 8, y + 38, w - 16, MUTED);
        text(g, mc, tr("layer_keys", DOWN.getTranslatedKeyMessage(),
                UP.getTranslatedKeyMessage()), x + 8, y + 49, w - 16, MUTED);
        text(g, mc, tr("legend"), x + 8, y + 60, w - 16, 0xffa2d7d6);
        text(g, mc, tr("build_key", BUILD.getTranslatedKeyMessage()), x + 8, y + 71, w - 16, CYAN);

        if (target != null) {
            AssemblyBlueprint.Cell cell = target.cell();
            g.fill(x + 7, y + 84, x + w - 7, y + 85, 0xff315264);
            int tx = x + 8;
            // Air cells have no item icon, so their name starts at the left edge instead of 22
            // pixels in.
            if (!cell.air()) {
                g.fakeItem(new ItemStack(cell.expected()), tx, y + 90);
                tx += 22;
            }
            Component name = cell.air() ? tr("empty_space") : cell.expected().getName();
            text(g, mc, name, tx, y + 89, w - (tx - x) - 8, 0xffe3eefa);
            // The status ordinal selects the translated label, and the text is drawn in the same
            // colour as that status's outline.
            text(g, mc, tr("state." + target.status().ordinal()), tx, y + 100,
                    w - (tx - x) - 8, colour(target.status()));
            BlockPos p = cell.pos();
            text(g, mc, Component.literal(
                    "X " + p.getX() + " \u00b7 Y " + p.getY() + " \u00b7 Z " + p.getZ()),
                    x + 8, y + 114, w - 16, MUTED);
        }
    }
}
