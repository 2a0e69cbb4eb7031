/*
 * A client screen for a tiered storage terminal. It draws an energy bar, the slot grid, a tier and
 * cooling side panel and page controls, and it reads every value from the menu on each frame.
 * Clicks on the grouped stock grid go to the server as terminal action packets and skip normal
 * slot handling. The three buttons send menu button ids through the game mode, and their state is
 * refreshed in init and on every tick. The stockMouseDown flag ties press, drag and release
 * together, so a gesture that starts on a stock cell is consumed to its end.
 */
package pt.renrovel.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.menu.QuantumStorageMenu;
import pt.renrovel.menu.StockPreview;
import pt.renrovel.network.TerminalActionPayload;

public final class QuantumStorageScreen extends AbstractContainerScreen<QuantumStorageMenu> {
	private static final int TEXT = 0xFFE1E8EF;
	private static final int MUTED = 0xFF9AA7B7;
	private static final int CYAN = 0xFF46E1DF;
	private Button previous;
	private Button next;
	private Button mode;
	/**
	 * Set when a press lands on a stock cell and cleared on the next release, so the inherited
	 * drag and release handling never sees that gesture.
	 */
	private boolean stockMouseDown;

	public QuantumStorageScreen(QuantumStorageMenu menu, Inventory inventory, Component title) {
		// The panel is 300 by 228 pixels, and every drawing offset below is measured from leftPos
		// and topPos.
		super(menu, inventory, title, 300, 232);
	}

	@Override
	protected void init() {
		super.init();
		// Button ids are 0 for the previous page, 1 for the next page and 2 for the cooling mode.
		// They travel to the menu through the container id.
		previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0))
				.bounds(leftPos + 184, topPos + 208, 18, 16).build());
		next = addRenderableWidget(Button.builder(Component.literal(">"), button -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1))
				.bounds(leftPos + 274, topPos + 208, 18, 16).build());
		mode = addRenderableWidget(Button.builder(Component.empty(), button ->
						minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2))
				.bounds(leftPos + 184, topPos + 178, 108, 16).build());
		// Sets visibility, labels and enabled state before the first tick runs.
		updateButtons();
	}

	private void updateButtons() {
		if (mode != null) {
			// Only tier 3 offers a cooling mode, so the toggle is hidden on lower tiers.
			mode.visible = menu.tier() == 3;
			mode.setMessage(Component.translatable(menu.externalCooling()
					? "gui.renrovel.storage.cryo_mode"
					: "gui.renrovel.storage.water_mode"));
		}
		// Paging is blocked while an item is on the cursor, as well as on the first page and the
		// last page.
		previous.active = menu.page() > 0 && menu.getCarried().isEmpty();
		next.active = menu.page() + 1 < menu.pageCount() && menu.getCarried().isEmpty();
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		updateButtons();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		int x = leftPos;
		int y = topPos;
		MachinePanels.frame(graphics, "storage", x, y, 300, 232);

		graphics.fill(x + 176, y + 18, x + 177, y + 230, 0xFF425362);
		graphics.fill(x + 8, y + 18, x + 168, y + 21, 0xFF10171F);
		// Scales stored energy to the 160 pixel bar using long arithmetic, so a large stored value
		// cannot overflow the product. For example, 5000 of 20000 gives a width of 40.
		int energyWidth = (int) (menu.storedEnergy() * 160L / menu.capacity());
		if (energyWidth > 0) {
			graphics.fill(x + 8, y + 18, x + 8 + energyWidth, y + 21, CYAN);
		}
		for (Slot slot : menu.slots) {
			if (slot.isActive()) {
				int slotX = x + slot.x;
				int slotY = y + slot.y;
				// The first 54 slots form the 9 by 6 stock grid that stockIndex hit-tests. They
				// are drawn greyed while the terminal is offline.
				boolean disabled = slot.index < 54 && !menu.isOnline();
				MachinePanels.slot(graphics, slotX, slotY, disabled ? 0xFF9AA1A9 : 0xFF477487);
			}
		}

		if (menu.tier() == 3) {
			graphics.fill(x + 184, y + 122, x + 292, y + 126, 0xFF10171F);
			// Maps a temperature of 200 to 800 onto the 108 pixel bar. For example, 500 gives (300
			// * 108) / 600 = 54 pixels.
			int heat = (menu.temperature() - 200) * 108 / 600;
			graphics.fill(x + 184, y + 122, x + 184 + heat, y + 126,
					menu.overheated() ? 0xFFF26D51 : 0xFFD3A15D);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		graphics.text(font, title, 8, 6, TEXT, false);
		graphics.text(font, menu.unlimited()
						? Component.translatable("gui.renrovel.storage.unlimited")
						: Component.translatable("gui.renrovel.storage.occupancy", menu.occupiedSlots(), menu.totalSlots()),
				8, 138, MUTED, false);
		MutableComponent status = Component.translatable(menu.isOnline() ? "gui.renrovel.storage.online"
				: "gui.renrovel.storage.offline");
		// Right-aligns the status text so that it ends at x 168, the right edge of the stock area.
		graphics.text(font, status, 168 - font.width(status), 138,
				menu.isOnline() ? CYAN : MUTED, false);

		graphics.text(font, Component.translatable("gui.renrovel.storage.tier", menu.tier()), 184, 24, TEXT, false);
		// Draws one module label per tier, spaced 28 pixels apart to line up with the hover boxes
		// in extractRenderState.
		for (int i = 0; i < menu.tier(); i++) {
			graphics.text(font, Component.translatable("gui.renrovel.storage.module", i + 1), 212, 46 + i * 28,
					MUTED, false);
		}
		if (menu.tier() == 3) {
			// Temperature is held in tenths, so 537 shows as 53.7. Locale.ROOT keeps the decimal
			// separator a dot in every locale.
			graphics.text(font, Component.translatable("gui.renrovel.storage.temperature",
							String.format(Locale.ROOT, "%.1f", menu.temperature() / 10.0D)),
					212, 112, menu.overheated() ? 0xFFF26D51 : TEXT, false);
			if (menu.externalCooling()) {
				graphics.text(font, Component.translatable("gui.renrovel.storage.cryo_cold",
								menu.cold()),
						184, 131, CYAN, false);
				graphics.text(font, Component.translatable("gui.renrovel.storage.cryo_hot",
								menu.hot()),
						184, 142, 0xFFD86EE2, false);
				// The translation key suffix is the raw coolingStatus number. Status 1 is drawn
				// cyan and any other status amber.
				drawWrapped(graphics, Component.translatable(
						"gui.renrovel.storage.cryo_status_" + menu.coolingStatus()), 184, 155,
						menu.coolingStatus() == 1 ? CYAN : 0xFFE9B56C);
			} else {
				drawWrapped(graphics, Component.translatable(menu.hasWater()
						? "gui.renrovel.storage.water_ready" : "gui.renrovel.storage.water_missing"),
						184, 131, menu.hasWater() ? CYAN : 0xFFE9B56C);
				// A structure status other than 1 takes precedence. Otherwise the key is
				// overheated, then warming when there is no water, else cooled. For example,
				// status 0 gives "structure_0".
				String key = menu.structureStatus() != 1 ? "structure_" + menu.structureStatus()
						: (menu.overheated() ? "overheated" : !menu.hasWater() ? "warming" : "cooled");
				drawWrapped(graphics, Component.translatable("gui.renrovel.storage." + key),
						184, 154, menu.overheated() ? 0xFFF26D51 : MUTED);
			}
		} else {
			drawWrapped(graphics, Component.translatable("gui.renrovel.storage.compact"), 184, 126, MUTED);
		}
		graphics.text(font, Component.translatable("gui.renrovel.storage.idle_cost", menu.maintenance()),
				184, 196, MUTED, false);

		// The page number is shown 1-based and centred at x 238, between the two page buttons.
		Component pageLabel = Component.literal((menu.page() + 1) + " / " + menu.pageCount());
		graphics.text(font, pageLabel, 238 - font.width(pageLabel) / 2, 212, TEXT, false);
	}

	private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) {
		// Wraps text to 108 pixels, the width of the right-hand panel, with 10 pixels between
		// lines.
		for (FormattedCharSequence line : font.split(text, 108)) {
			graphics.text(font, line, x, y, color, false);
			y += 10;
		}
	}


	private void tooltip(GuiGraphicsExtractor graphics, List<Component> lines, int mouseX, int mouseY) {
		List<FormattedCharSequence> split = lines.stream()
				.flatMap(line -> font.split(line, Math.min(240, width - 24)).stream())
				.toList();
		// Keep the tooltip from running off the bottom of the screen
		int safeY = Math.min(mouseY, Math.max(12, height - split.size() * font.lineHeight - 28));
		graphics.setTooltipForNextFrame(font, split, mouseX, safeY);
	}

	// Index of the grouped stock cell under the mouse, or -1
	private int stockIndex(double mouseX, double mouseY) {
		double relativeX = mouseX - leftPos - 8.0D;
		double relativeY = mouseY - topPos - 24.0D;
		if (!menu.grouped() || relativeX < 0.0D || relativeX >= 162.0D || relativeY < 0.0D || relativeY >= 108.0D) {
			return -1;
		}
		// Cells are 18 pixels wide, in rows of 9, starting at (8, 24). For example, a relative
		// point of (40, 20) gives row 1 and column 2, which is index 11. The index doubles as the
		// slot index.
		return (int) relativeY / 18 * 9 + (int) relativeX / 18;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		int index = stockIndex(event.x(), event.y());
		if (index < 0) {
			return super.mouseClicked(event, doubleClick);
		}
		// Set even when offline or for other buttons, so the press and its later drag and release
		// are still consumed.
		stockMouseDown = true;
		// Only button 1 and button 3 send an action. Shift adds 2 and button 3 adds 1, so the
		// actions run from 0 to 3. The view revision goes along with the cell index and the
		// action. Other buttons on a stock cell do nothing.
		if (menu.isOnline() && (event.button() == 1 || event.button() == 3)) {
			int action = (event.hasShiftDown() ? 2 : 0) + event.button() / 3;
			ClientPlayNetworking.send(
					new TerminalActionPayload(menu.containerId, menu.viewRevision(), index, action));
		}
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
		return stockMouseDown || super.mouseDragged(event, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (stockMouseDown) {
			stockMouseDown = false;
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
		// When StockDecorations.draw returns true it has already rendered the slot, so the default
		// item rendering is skipped.
		if (menu.grouped() && slot.index < 54 && StockDecorations.draw(graphics, font, slot)) {
			return;
		}
		super.extractSlot(graphics, slot, mouseX, mouseY);
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int x, int y) {
		int index = stockIndex(x, y);
		// Empty cells, and any cell while an item is carried, fall back to the inherited tooltip.
		// Otherwise the normal item lines get an extra line with the amount.
		if (index >= 0 && !menu.getSlot(index).getItem().isEmpty() && menu.getCarried().isEmpty()) {
			ItemStack stack = menu.getSlot(index).getItem();
			List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(stack));
			lines.add(StockDecorations.count(StockPreview.amount(stack)));
			tooltip(graphics, lines, x, y);
			return;
		}
		super.extractTooltip(graphics, x, y);
	}
	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// Hover boxes use panel coordinates and are checked in order, so the first match wins.
		// Module icons are only tested when no earlier box matched.
		if (isHovering(8, 16, 160, 7, mouseX, mouseY)) {
			tooltip(graphics, List.of(
					Component.translatable("gui.renrovel.storage.energy", menu.storedEnergy(), menu.capacity()),
					Component.translatable("gui.renrovel.storage.input", menu.inputLimit())), mouseX, mouseY);
		} else if (menu.tier() == 3 && isHovering(182, 108, 112, 43, mouseX, mouseY)) {
			tooltip(graphics, List.of(Component.translatable(menu.externalCooling()
					? "gui.renrovel.storage.cryo_help"
					: "gui.renrovel.storage.cooling_help")), mouseX, mouseY);
		} else if (menu.tier() == 3 && isHovering(182, 151, 112, 24, mouseX, mouseY)) {
			tooltip(graphics, List.of(Component.translatable("gui.renrovel.storage.assembly")), mouseX, mouseY);
		} else {
			for (int i = 0; i < menu.tier(); i++) {
				// Module icons sit at x 190, using the same 28 pixel spacing as the module labels.
				if (isHovering(190, 42 + i * 28, 16, 16, mouseX, mouseY)) {
					tooltip(graphics, List.of(Component.translatable("gui.renrovel.storage.modules_help")), mouseX, mouseY);
				}
			}
		}
	}
}
