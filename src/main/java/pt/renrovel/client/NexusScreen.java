/*
 * Renders the Nexus container screen and turns clicks into menu actions, reading every piece of
 * state from synced menu values and counters. The menu's guide flag switches between two modes: a
 * layout map showing a 15-wide, 4-deep slice of the current layer with a status per cell, or the
 * slot view with pattern, module and output panels. update() runs at init and on every container
 * tick to refresh button labels, visibility and enabled state, while drawing and tooltips query
 * the menu afresh each frame. Buttons send numbered inventory-button clicks to the server, except
 * cancel, which sends a CraftingActionPayload.
 */
package pt.renrovel.client;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.crafting.CraftingActionPayload;
import pt.renrovel.nexus.NexusBlockEntity;
import pt.renrovel.nexus.NexusLayout;
import pt.renrovel.nexus.NexusMenu;

/** Client-only Nexus GUI: assembly controls, a per-layer 15×4 layout map and machine status. */
public final class NexusScreen extends AbstractContainerScreen<NexusMenu> {
	private static final int TEXT = 0xFFD6EDF2;
	private static final int MUTED = 0xFF78939F;
	private static final int CYAN = 0xFF38DEDB;
	private static final int VIOLET = 0xFFB78BFF;
	private static final int AMBER = 0xFFFFBE6B;
	private ConsoleButton build, guide, previous, next, cancel, locals, recipePrevious, recipeNext;
	private final CompactTooltips help = new CompactTooltips();
	/**
	 * Set when a press lands on the layout map, so the following drag and release are consumed
	 * here instead of reaching slot handling.
	 */
	private boolean mapMouse;

	public NexusScreen(NexusMenu menu, Inventory inv, Component title) {
		// The 344×232 size fixes leftPos/topPos centring, and every offset below is relative to
		// it.
		super(menu, inv, title, 344, 232);
	}

	@Override
	protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mx, int my) {
		// In local-pattern mode the first 16 slots draw the pattern's result instead of the stack;
		// if extractLocal finds no result, or a quick-craft drag is in progress, the normal slot
		// rendering runs instead. The seed is derived from the slot position so each slot gets its
		// own value.
		if (!isQuickCrafting && menu.localPatterns() && !menu.guide() && slot.index < 16
				&& PatternPreview.extractLocal(g, font, slot, slot.x + slot.y * 344))
			return;
		super.extractSlot(g, slot, mx, my);
	}

	private Component pn(String key, Object... args) {
		return Component.translatable("gui.renrovel.pattern_network." + key, args);
	}

	private Component tr(String key, Object... args) {
		return Component.translatable("gui.renrovel.nexus." + key, args);
	}

	private ConsoleButton button(String key, int x, int y, int w, int h, Runnable r) {
		return addRenderableWidget(new ConsoleButton(leftPos + x, topPos + y, w, h, tr(key), r));
	}

	/**
	 * Sends the button id to the server-side menu through the game mode; does nothing while
	 * gameMode is null.
	 */
	private void action(int id) {
		if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
	}

	/**
	 * Widgets are placed relative to leftPos/topPos, which super.init() computes, so they must be
	 * created after it; update() then sets their initial state before the first frame.
	 */
	@Override protected void init() {
		super.init();
		guide = button("guide", 8, 20, 90, 12, () -> action(1));
		build = button("assemble", 174, 60, 156, 14, () -> action(0));
		previous = button("previous", 234, 104, 24, 14, () -> action(2));
		next = button("next", 300, 104, 24, 14, () -> action(3));
		// Cancel sends a custom payload carrying the menu's current job id rather than a plain
		// button id.
		cancel = button("cancel", 194, 210, 136, 14,
				() -> ClientPlayNetworking.send(new CraftingActionPayload(menu.containerId, 0,
						7, 0, menu.jobId())));
		locals = addRenderableWidget(new ConsoleButton(leftPos + 106, topPos + 20, 54, 12,
				pn("locals"), () -> action(4)));
		recipePrevious = addRenderableWidget(new ConsoleButton(leftPos + 12, topPos + 118, 18, 14,
				Component.literal("<"), () -> action(5)));
		recipeNext = addRenderableWidget(new ConsoleButton(leftPos + 78, topPos + 118, 18, 14,
				Component.literal(">"), () -> action(6)));
		update();
	}

	/**
	 * Re-derives every button's label, visibility and enabled flag from the synced menu values;
	 * init and containerTick call it so the buttons follow server changes.
	 */
	private void update() {
		boolean map = menu.guide();
		guide.setMessage(tr(map ? "inventory" : "guide"));
		build.visible = !map;
		build.active = menu.value(28) != 0 && menu.value(4) == 0;
		previous.visible = next.visible = map;
		previous.active = menu.layer() > 0;
		// Layers run from 0 to 6, so the layer buttons stop at both ends.
		next.active = menu.layer() < 6;
		cancel.active = menu.value(10) > 0;
		locals.visible = !map;
		locals.setMessage(pn(menu.localPatterns() ? "network_short" : "locals_short_label"));
		recipePrevious.visible = recipeNext.visible = !map && !menu.localPatterns();
		recipePrevious.active = menu.value(113) > 0;
		// Enabled only while another page follows; for example, with value(113)=2 and
		// value(114)=3, 3 < 3 is false and the button greys out.
		recipeNext.active = menu.value(113) + 1 < menu.value(114);
	}

	@Override protected void containerTick() {
		super.containerTick();
		update();
	}

	/**
	 * Dark box with an outline and two short accent ticks in opposite corners.
	 */
	private void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, int edge) {
		g.fill(x, y, x + w, y + h, 0xFF0A151F);
		g.outline(x, y, w, h, edge);
		g.fill(x + 2, y + 2, x + 7, y + 3, edge);
		g.fill(x + w - 7, y + h - 3, x + w - 2, y + h - 2, edge);
	}

	/**
	 * Draws a framed 16×16 slot well with coloured corner brackets at its top-left and
	 * bottom-right.
	 */
	private void slot(GuiGraphicsExtractor g, int x, int y, int colour) {
		g.fill(x - 2, y - 2, x + 18, y + 18, 0xFF071018);
		g.outline(x - 2, y - 2, 20, 20, 0xFF294252);
		g.fill(x, y, x + 16, y + 16, 0xFF13232E);
		g.fill(x - 1, y - 1, x + 6, y, colour);
		g.fill(x - 1, y, x, y + 6, colour);
		g.fill(x + 10, y + 16, x + 17, y + 17, colour);
		g.fill(x + 16, y + 10, x + 17, y + 16, colour);
	}

	private int colour(NexusLayout.Kind k) {
		return switch (k) {
			case AIR -> 0xFF172B35;
			case CONTROLLER -> VIOLET;
			case FRAME -> 0xFFA0B6C4;
			case CASING -> 0xFF526C80;
			case GLASS -> CYAN;
			case ACTUATOR -> AMBER;
			case PORT -> 0xFF75ED9D;
		};
	}

	@Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
		super.extractBackground(g, mx, my, partial);
		int x = leftPos, y = topPos;
		MachinePanels.frame(g, "nexus", x, y, 344, 232);
		g.fill(x + 4, y + 3, x + 6, y + 17, CYAN);
		g.fill(x + 336, y + 3, x + 338, y + 17, VIOLET);
		for (int i = 0; i < 6; i++) {
			int yy = y + 42 + i * 18;
			g.fill(x + 3, yy, x + 341, yy + 1, 0xFF142D38);
			g.fill(x + 157, yy, x + 159, yy + 3, 0xFF315361);
		}
		panel(g, x + 5, y + 137, 170, 91, 0xFF2C4655);
		panel(g, x + 188, y + 145, 148, 83, 0xFF385268);
		// Map mode draws 15 columns by 4 rows of 12-pixel cells on a 14-pixel pitch for the
		// current layer.
		if (menu.guide()) {
			panel(g, x + 6, y + 38, 216, 94, 0xFF3A6974);
			for (int z = 0; z < 4; z++) for (int xx = 0; xx < 15; xx++) {
				int gx = x + 10 + xx * 14, gy = y + 44 + z * 14;
				NexusLayout.Kind k = NexusLayout.kind(xx, menu.layer(), z);
				// Statuses are stored row by row from index 40, so cell (xx, z) reads 40 + z*15 +
				// xx, the same index that mapCell produces.
				int status = menu.value(40 + z * 15 + xx);
				g.fill(gx, gy, gx + 12, gy + 12, colour(k));
				// Status 0 and status 4 each get their own outline tone, and every other status
				// shares a third; a status-0 cell that is not air also gets a small corner marker.
				g.outline(gx, gy, 12, 12, status == 0 ? 0xFF335C61 : status == 4 ? AMBER : 0xFFFF655B);
				if (status == 0 && k != NexusLayout.Kind.AIR) g.fill(gx + 8, gy + 8, gx + 10, gy + 10, 0xFF87FFC3);
			}
		} else {
			panel(g, x + 6, y + 42, 96, 92, 0xFF315B68);
			panel(g, x + 106, y + 42, 48, 92, 0xFF6B553D);
			panel(g, x + 166, y + 78, 170, 54, 0xFF51416C);
			// Slots are tinted by index: below 16 cyan, 26 to 61 one tone, 62 to 64 amber, and 16
			// to 25 or 65 and up violet.
			for (var s : menu.slots)
				if (s.isActive()) slot(g, x + s.x, y + s.y, s.index < 16 ? CYAN
						: s.index >= 26 && s.index < 65 ? s.index >= 62 ? AMBER : 0xFF436877 : VIOLET);
		}
		// Blueprint slots stay framed while the layout map is shown
		if (menu.guide()) for (int i = 26; i < 62; i++) {
			var s = menu.getSlot(i);
			slot(g, x + s.x, y + s.y, 0xFF436877);
		}
		// The product is taken as a long so it cannot overflow int; at full capacity the bar is
		// 154 pixels wide, and at half capacity it is 77.
		int energy = (int) (menu.counter(0) * 154L / NexusBlockEntity.CAPACITY);
		g.fill(x + 174, y + 23, x + 330, y + 28, 0xFF07121B);
		g.fill(x + 175, y + 24, x + 175 + energy, y + 27, CYAN);
	}

	private void text(GuiGraphicsExtractor g, Component c, int x, int y, int width, int color) {
		ConsoleText.line(g, font, c, x, y, width, color);
	}

	private void wrap(GuiGraphicsExtractor g, Component c, int x, int y, int width, int height,
			int color) {
		ConsoleText.wrap(g, font, c, x, y, width, height, color);
	}

	/**
	 * Priority order: a non-zero value(3) selects a structure message keyed by that value;
	 * otherwise a zero value(5) selects building, paused or hint text; otherwise the crafting
	 * state is shown.
	 */
	private Component statusText() {
		if (menu.value(3) != 0) return tr("structure." + menu.value(3));
		if (menu.value(5) == 0)
			return tr(menu.value(4) != 0 ? "building"
					: menu.value(29) != 0 ? "build_paused" : "build_hint");
		// States 4 and 8 name the running process picked by value(107); any other state uses its
		// own state key.
		return menu.value(6) == 4 || menu.value(6) == 8
				? Component.translatable("gui.renrovel.process." + switch (menu.value(107)) {
					case 1 -> "crushing";
					case 2 -> "smelting";
					case 3 -> "infusion";
					default -> "crafting";
				})
				: Component.translatable("gui.renrovel.crafting.state."
						+ menu.value(6));
	}

	private Component sourceText() {
		return pn("source", pn("origin." + menu.value(117)));
	}

	/**
	 * Label coordinates are relative to the screen origin, unlike the absolute coordinates used in
	 * extractBackground.
	 */
	@Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
		text(g, title, 12, 6, 246, TEXT);
		text(g, Component.literal("15 × 7 × 4"), 267, 6, 66, MUTED);
		text(g, Component.translatable("container.inventory"), 12, 139, 157, MUTED);
		text(g, Component.literal(menu.counter(0) + " QF"), 174, 33, 156, CYAN);
		if (menu.guide()) {
			wrap(g, tr("map_hint"), 10, 104, 204, 27, MUTED);
			text(g, tr("layer", menu.layer() + 1), 264, 107, 35, CYAN);
			int yy = 43;
			// Legend listing every piece kind except air, 10 pixels apart, using the same colours
			// as the map.
			for (NexusLayout.Kind k : NexusLayout.Kind.values()) if (k != NexusLayout.Kind.AIR) {
				g.fill(234, yy, 241, yy + 7, colour(k));
				text(g, tr("piece." + k.name().toLowerCase(java.util.Locale.ROOT)), 246, yy, 85, TEXT);
				yy += 10;
			}
		} else {
			text(g, menu.localPatterns() ? pn("locals_short_label") : pn("network_short"),
					12, 33, 84, CYAN);
			if (!menu.localPatterns()) {
				text(g, pn("online_compact", menu.value(110)),
						12, 107, 84, MUTED);
				// The page is shown 1-based and the total is clamped to at least 1, so an empty
				// list reads "1/1".
				text(g, Component.literal(menu.value(113) + 1 + "/"
						+ Math.max(1, menu.value(114))), 36, 120, 38,
						CYAN);
			}
			text(g, tr("modules"), 107, 33, 47, AMBER);
			text(g, tr("outputs"), 174, 80, 156, VIOLET);
			// Integer percentage of assembly progress; when value(2) equals half of ASSEMBLY_TICKS
			// this shows 50.
			text(g, tr(menu.value(5) != 0 ? "assembled" : "assembly_progress",
					menu.value(2) * 100 / NexusLayout.ASSEMBLY_TICKS), 174, 45, 156,
					menu.value(5) != 0 ? CYAN : AMBER);
		}
		// The status panel has three layouts: structure errors with coordinates, pre-assembly text
		// with extra height, or running status with operation and request counts.
		if (menu.value(3) != 0) {
			wrap(g, statusText(), 194, 151, 136, 20, AMBER);
			text(g, Component.literal("X " + menu.counter(16)), 194, 175, 136,
					MUTED);
			text(g, Component.literal("Y " + menu.counter(18) + "  Z "
							+ menu.counter(20)), 194, 187, 136, MUTED);
		} else if (menu.value(5) == 0) {
			wrap(g, statusText(), 194, 151, 136, 49, CYAN);
		} else {
			wrap(g, statusText(), 194, 151, 136, 20, CYAN);
			text(g, tr("operations", menu.value(12),
					menu.value(11)), 194, 174, 136, MUTED);
			text(g, tr("requests", menu.value(10)), 194, 185, 136, MUTED);
			if (menu.value(10) > 0)
				text(g, sourceText(), 194, 197, 136, VIOLET);
		}
	}

	/**
	 * Maps a mouse position to a cell index row*15 + column, or -1 outside the 210×56 map or when
	 * the map is hidden. For example, an offset of (30, 20) gives row 1, column 2, which is cell
	 * 17.
	 */
	private int mapCell(double mx, double my) {
		double x = mx - leftPos - 10, y = my - topPos - 44;
		return !menu.guide() || x < 0 || x >= 210 || y < 0 || y >= 56 ? -1
				: ((int) y / 14) * 15 + (int) x / 14;
	}

	/**
	 * A press on the map is swallowed so it never reaches the slots drawn beneath the map.
	 */
	@Override public boolean mouseClicked(MouseButtonEvent e, boolean twice) {
		if (mapCell(e.x(), e.y()) >= 0) {
			mapMouse = true;
			return true;
		}
		return super.mouseClicked(e, twice);
	}

	@Override public boolean mouseDragged(MouseButtonEvent e, double x, double y) {
		return mapMouse || super.mouseDragged(e, x, y);
	}

	/**
	 * Clears the flag on release so later clicks outside the map behave normally again.
	 */
	@Override public boolean mouseReleased(MouseButtonEvent e) {
		if (mapMouse) {
			mapMouse = false;
			return true;
		}
		return super.mouseReleased(e);
	}

	/**
	 * Tooltip sources are checked in a fixed order and the first match wins, so overlapping
	 * regions resolve to the earlier one.
	 */
	@Override protected void extractTooltip(GuiGraphicsExtractor g, int mx, int my) {
		if (locals.isMouseOver(mx, my)) {
			help.show("locals", g, font, pn("locals_short"), pn("workflow"), mx, my);
			return;
		}
		if (isHovering(194, 151, 136, 20, mx, my)) {
			help.show("status", g, font, statusText(), statusText(), mx, my);
			return;
		}
		if (!menu.guide() && !menu.localPatterns() && isHovering(12, 107, 84, 9, mx, my)) {
			help.show("libraries", g, font, pn("online_short",
					menu.value(110)), pn("workflow"), mx, my);
			return;
		}
		if (menu.value(5) != 0 && menu.value(10) > 0
				&& isHovering(194, 197, 136, 10, mx, my)) {
			var pos = Component.literal("X " + menu.counter(118) + " · Y "
					+ menu.counter(120) + " · Z "
					+ menu.counter(122));
			help.show("source", g, font, sourceText(), pos, mx, my);
			return;
		}
		// Runs only when none of the compact tooltips above was shown this frame.
		help.reset();
		int cell = mapCell(mx, my);
		if (cell >= 0) {
			// Recovers the column and row from the index mapCell produced; the same index selects
			// the cell's status key.
			int x = cell % 15, z = cell / 15;
			NexusLayout.Kind kind = NexusLayout.kind(x, menu.layer(), z);
			var pos = menu.cellPosition(x, z);
			var lines = List.of(
					tr("piece." + kind.name().toLowerCase(java.util.Locale.ROOT)),
					Component.literal("X " + pos.getX() + " · Y " + pos.getY() + " · Z "
							+ pos.getZ()),
					tr("cell." + menu.value(40 + cell)));
			g.setTooltipForNextFrame(font, lines.stream()
					.flatMap(c -> font.split(c, 230).stream()).toList(), mx, my);
			return;
		}
		if (isHovering(174, 21, 156, 9, mx, my)) {
			g.setTooltipForNextFrame(font, Component.literal(
					menu.counter(0) + " / 4194304 QF"),
					mx, my);
			return;
		}
		// Empty module slots 62 to 64 show a hint keyed 0 to 2.
		for (int n = 62; n < 65; n++) {
			var s = menu.getSlot(n);
			if (s.isActive() && !s.hasItem() && isHovering(s.x, s.y, 16, 16, mx, my)) {
				g.setTooltipForNextFrame(font, font.split(
						tr("module." + (n - 62)), 240), mx, my);
				return;
			}
		}
		// In local mode, hovering a stored pattern while the cursor holds nothing shows its full
		// tooltip, wrapped to 210 pixels.
		if (menu.getCarried().isEmpty() && menu.localPatterns() && !menu.guide()
				&& hoveredSlot != null && hoveredSlot.index < 16
				&& Autocrafting.pattern(hoveredSlot.getItem()) != null) {
			g.setTooltipForNextFrame(font, getTooltipFromContainerItem(hoveredSlot.getItem())
					.stream().flatMap(c -> font.split(c, 210).stream()).toList(), mx, my);
			return;
		}
		super.extractTooltip(g, mx, my);
	}

	/**
	 * Flat-styled button; the tone depends on whether it is active and whether it is hovered or
	 * focused.
	 */
	private static final class ConsoleButton extends Button {
		ConsoleButton(int x, int y, int w, int h, Component text, Runnable action) {
			super(x, y, w, h, text, b -> action.run(), DEFAULT_NARRATION);
		}

		@Override protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY,
				float partial) {
			int tone = active ? (isHovered || isFocused() ? CYAN : 0xFF406476) : 0xFF263B46;
			g.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFF132B38 : 0xFF101B25);
			g.outline(getX(), getY(), width, height, tone);
			g.fill(getX() + 2, getY() + 2, getX() + 4, getY() + height - 2, tone);
			Font font = net.minecraft.client.Minecraft.getInstance().font;
			// Trims the label to width minus 10 pixels, then centres it; on a 24-wide button the
			// text may use at most 14 pixels.
			String text = font.plainSubstrByWidth(getMessage().getString(), width - 10);
			g.text(font, text, getX() + (width - font.width(text)) / 2,
					getY() + (height - 8) / 2, active ? TEXT : MUTED, false);
		}
	}
}
