/*
 * Draws the cultivator machine's container screen: a left half with slots, an energy bar, status
 * and plot counts, and a right half with twelve link buttons and a status panel. Each button sends
 * its own index to the server through the menu's button-click handler. updateLink rebuilds every
 * button's label and selected or enabled flag from the menu's synced link values, once in init and
 * again on each container tick. Panels, slots and the energy bar are drawn in extractBackground,
 * text in extractLabels, and hover help in extractTooltip and extractRenderState, where the first
 * matching hover region wins.
 */
package pt.renrovel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import pt.renrovel.menu.QuantumCultivatorMenu;

public final class QuantumCultivatorScreen extends AbstractContainerScreen<QuantumCultivatorMenu> {
	private static final int TEXT = 0xFFE1E8EF;
	private static final int MUTED = 0xFF9AA7B7;
	private static final int CYAN = 0xFF46E1DF;
	private static final int VIOLET = 0xFFA881F1;
	private static final int WARNING = 0xFFE7B679;

	private static final int ENERGY_X = 14;
	private static final int ENERGY_Y = 40;
	private static final int ENERGY_WIDTH = 8;
	private static final int ENERGY_HEIGHT = 38;
	/**
	 * Seed items in slot order: index i serves both the empty-slot hint for menu slot i and the
	 * crop button 3 + i.
	 */
	private static final Item[] SEEDS = {Items.WHEAT_SEEDS, Items.CARROT,
			Items.POTATO, Items.BEETROOT_SEEDS};

	/**
	 * Indexed by the action id each button sends to the server, so the index and the id must stay
	 * equal; control fills the array during init.
	 */
	private final LinkButton[] controls = new LinkButton[12];
	private final CompactTooltips linkHelp = new CompactTooltips();

	/**
	 * Flat-styled button whose selected flag picks a highlighted fill, and a violet border while
	 * it is neither hovered nor focused.
	 */
	private static final class LinkButton extends Button {
		boolean selected;

		LinkButton(int x, int y, int w, int h, Runnable action) {
			super(x, y, w, h, Component.empty(), b -> action.run(),
					DEFAULT_NARRATION);
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mx, int my,
				float partial) {
			// Border precedence: a disabled button always gets the dark edge, hover or focus then
			// gives cyan, and only an idle button shows violet when selected.
			int edge = !active ? 0xFF32404C : !isHovered && !isFocused()
					? selected ? VIOLET : 0xFF4C697B : CYAN;
			g.fill(getX(), getY(), getX() + width, getY() + height,
					selected ? 0xFF24354C : 0xFF15232E);
			g.outline(getX(), getY(), width, height, edge);
			Font font = Minecraft.getInstance().font;
			// The label is cut to leave 3 pixels of padding per side, then centred; with the
			// 14-pixel height used here, (14 - 8) / 2 puts the text 3 pixels below the top.
			String label = font.plainSubstrByWidth(getMessage().getString(),
					width - 6);
			g.text(font, label, getX() + (width - font.width(label)) / 2,
					getY() + (height - 8) / 2, active ? TEXT : MUTED, false);
		}
	}

	public QuantumCultivatorScreen(QuantumCultivatorMenu menu,
			Inventory inventory, Component title) {
		super(menu, inventory, title, 344, 236);
	}

	private Component linkText(String key, Object... args) {
		return Component.translatable("gui.renrovel.link." + key, args);
	}

	/**
	 * Positions are offsets from the screen's top-left corner; the lambda captures the action id
	 * so a click asks the server to run that button, and it does nothing while there is no game
	 * mode.
	 */
	private void control(int action, int x, int y, int width) {
		controls[action] = addRenderableWidget(new LinkButton(leftPos + x,
				topPos + y, width, 14,
				() -> {
					if (minecraft.gameMode != null) {
						minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
								action);
					}
				}));
	}

	@Override
	protected void init() {
		super.init();
		control(0, 222, 38, 110);
		control(1, 222, 58, 110);
		control(2, 222, 78, 110);
		// Four 24-pixel crop toggles spaced 28 pixels apart leave 4-pixel gaps, and the last one
		// ends at x 330.
		for (int i = 0; i < 4; i++) {
			control(3 + i,
					222 + i * 28, 108, 24);
		}
		control(7, 222, 132, 18);
		control(8, 314, 132, 18);
		control(9, 222, 154, 110);
		control(10, 222, 174, 18);
		control(11, 314, 174, 18);
		// Labels are set at once so the buttons don't show empty text until the first container
		// tick.
		updateLink();
	}

	/**
	 * Reads link values 18 to 24 from the menu; values 19, 20 and 23 are pasted into translation
	 * keys as they are, so each value the server sends needs a matching key.
	 */
	private void updateLink() {
		controls[0].setMessage(linkText(
				menu.linkValue(18) == 0 ? "manual"
						: "enabled"));
		controls[0].selected =
				menu.linkValue(18) != 0;
		controls[1].setMessage(linkText(
				"send." + menu.linkValue(19)));
		controls[1].selected =
				menu.linkValue(19) != 0;
		controls[2].setMessage(linkText(
				"refill." + menu.linkValue(20)));
		controls[2].selected =
				menu.linkValue(20) != 0;
		// Link value 21 is a bit set of enabled crops: a value of 5 (binary 101) selects crops 0
		// and 2.
		for (int i = 0; i < 4; i++) {
			controls[3 + i].setMessage(linkText("crop." + i));
			controls[3 + i].selected =
					(menu.linkValue(21)
							& 1 << i) != 0;
		}
		controls[7].setMessage(Component.literal("−"));
		controls[8].setMessage(Component.literal("+"));
		// Each minus button is disabled once its value reaches 1 and each plus button once it
		// reaches 64.
		controls[7].active =
				menu.linkValue(22) > 1;
		controls[8].active =
				menu.linkValue(22) < 64;
		controls[9].setMessage(linkText("bone."
				+ menu.linkValue(23)));
		controls[9].selected =
				menu.linkValue(23) != 0;
		controls[10].setMessage(Component.literal("−"));
		controls[11].setMessage(Component.literal("+"));
		controls[10].active =
				menu.linkValue(24) > 1;
		controls[11].active =
				menu.linkValue(24) < 64;
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Refreshing every tick keeps the labels in step with the values the server syncs into the
		// menu.
		updateLink();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX,
			int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		int x = leftPos;
		int y = topPos;
		MachinePanels.frame(graphics, "cultivator", x, y, imageWidth, imageHeight);
		// Divider lines and the dark status panel; the panel rectangle at 218, 192 sized 118 by 41
		// is the same one extractTooltip tests for the status tooltip.
		graphics.fill(x + 8, y + 18, x + imageWidth - 8, y + 19, 0xFF37606B);
		graphics.fill(x + 8, y + 138, x + 204, y + 139, 0xFF3C4652);
		graphics.fill(x + 212, y + 20, x + 213, y + 228, 0xFF3C6072);
		graphics.fill(x + 218, y + 192, x + 336, y + 233, 0xFF14232E);
		graphics.outline(x + 218, y + 192, 118, 41, 0xFF355B6B);
		graphics.fill(x + 165, y + 24, x + 166, y + 85, 0xFF3C4652);

		for (Slot slot : menu.slots) {
			drawSlot(graphics, x + slot.x, y + slot.y);
		}
		// A one-pixel border around an 8 by 38 well; the fill below stays one more pixel inside
		// it, so at most 36 pixels of charge fit.
		graphics.fill(x + ENERGY_X - 1, y + ENERGY_Y - 1,
				x + ENERGY_X + ENERGY_WIDTH + 1,
				y + ENERGY_Y + ENERGY_HEIGHT + 1, 0xFF596574);
		graphics.fill(x + ENERGY_X, y + ENERGY_Y, x + ENERGY_X + ENERGY_WIDTH,
				y + ENERGY_Y + ENERGY_HEIGHT, 0xFF10171F);
		// The multiply is done in long to avoid int overflow; with 500 of 1000 stored, 500 * 36 /
		// 1000 gives an 18-pixel bar that grows up from the bottom.
		int power = (int) (menu.storedEnergy() * 36L / menu.capacity());
		if (power > 0) {
			graphics.fill(x + ENERGY_X + 1,
					y + ENERGY_Y + ENERGY_HEIGHT - 1 - power,
					x + ENERGY_X + ENERGY_WIDTH - 1,
					y + ENERGY_Y + ENERGY_HEIGHT - 1, CYAN);
		}
	}

	private static void drawSlot(GuiGraphicsExtractor graphics, int x, int y) {
		MachinePanels.slot(graphics, x, y, 0xFF477487);
	}

	private Component statusMessage() {
		// Any status code outside 1 to 9 falls back to idle.
		String suffix = switch (menu.status()) {
			case 1 -> "planting";
			case 2 -> "harvesting";
			case 3 -> "no_seeds";
			case 4 -> "no_energy";
			case 5 -> "output_full";
			case 6 -> "no_soil";
			case 7 -> "growing";
			case 8 -> "fertilizing";
			case 9 -> "no_fertilizer";
			default -> "idle";
		};
		return Component.translatable(
				"gui.renrovel.cultivator.status_" + suffix);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX,
			int mouseY) {
		graphics.text(font, title, 8, 6, TEXT, false);
		// Tiers 3 and 2 get their own numerals; any other tier number is shown as I.
		graphics.text(font, menu.tier().number() == 3 ? "III"
				: menu.tier().number() == 2 ? "II" : "I", 180, 6, VIOLET,
				false);
		graphics.text(font,
				Component.translatable("gui.renrovel.combustion.modules"),
				8, 122, MUTED, false);
		graphics.centeredText(font,
				Component.translatable("gui.renrovel.cultivator.fertilizer"), 188, 28,
				0xFF8DE5A1);
		graphics.centeredText(font,
				Component.translatable("gui.renrovel.cultivator.input"),
				43, 28, MUTED);
		graphics.centeredText(font,
				Component.translatable("gui.renrovel.cultivator.output"),
				124, 20, MUTED);
		graphics.text(font, "QF", 13, 82, CYAN, false);
		// Colour by status: 1, 2 and 8 are cyan, 7 is violet, the remaining codes of 3 or more use
		// the warning colour, and 0 or lower stays muted.
		int statusColour = menu.status() == 1
				|| menu.status() == 2
						|| menu.status() == 8 ? CYAN
								: menu.status() == 7
										? VIOLET
										: menu.status() >= 3
												? WARNING : MUTED;
		graphics.centeredText(font, statusMessage(), 88, 94, statusColour);
		// Valid plots are shown against the full square area width * width, for example 7 of 9 for
		// width 3, followed by the mature plots.
		graphics.centeredText(font,
				Component.translatable("gui.renrovel.cultivator.plots",
						menu.validPlots(), menu.width() * menu.width(),
						menu.maturePlots()),
				88, 108, MUTED);
		graphics.text(font, playerInventoryTitle, 26, 142, MUTED, false);
		graphics.text(font, linkText("title"), 222, 6, CYAN, false);
		// The subtraction binds tighter than the shift, so the rate doubles per tier: 8 for tier
		// 1, 16 for tier 2 and 32 for tier 3.
		graphics.text(font, linkText("rate", 8 << menu.tier().number() - 1), 222,
				24, MUTED, false);
		graphics.text(font, linkText("crops"), 222, 97, MUTED, false);
		graphics.centeredText(font,
				linkText("reserve",
						menu.linkValue(22)),
				278, 135, TEXT);
		graphics.centeredText(font,
				linkText("reserve",
						menu.linkValue(24)),
				278, 177, TEXT);
		int lineY = 198;
		// Status text wraps at 110 pixels and is drawn only at y 198, 208 and 218, so a fourth
		// wrapped line is dropped to keep the text inside the panel.
		for (FormattedCharSequence line : font.split(
						linkText("status." + menu.linkValue(25)), 110)) {
			if (lineY > 218) {
				break;
			}
			graphics.text(font, line, 222, lineY,
					menu.linkValue(25) >= 3
							? WARNING : CYAN, false);
			lineY += 10;
		}
		graphics.text(font, Component.literal("↓ "
				+ menu.linkValue(26) + "  ↑ "
				+ menu.linkValue(27)),
				222, 223, MUTED, false);
	}

	private Component costs() {
		return Component.translatable("gui.renrovel.cultivator.costs",
				menu.plantCost(), menu.harvestCost());
	}

	/**
	 * Each line is wrapped on its own to at most 220 pixels, or 20 less than the screen width on
	 * narrow screens, and the pieces are flattened into one tooltip.
	 */
	private void tooltip(GuiGraphicsExtractor graphics, List<Component> lines,
			int mouseX, int mouseY) {
		List<FormattedCharSequence> wrapped = lines.stream()
				.flatMap(line -> font.split(line, Math.min(220, width - 20))
						.stream()).toList();
		graphics.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
	}

	@Override
	protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Buttons are checked first, and the first hovered one wins, then the status panel; the
		// early returns keep slot tooltips from showing as well.
		for (int i = 0; i < controls.length; i++) {
			if (controls[i] != null && controls[i].isMouseOver(mouseX, mouseY)) {
				// Indexes 7, 8, 10 and 11 all share the reserve key.
				String key = i == 0 ? "mode"
						: i == 1 ? "send"
								: i == 2 ? "refill"
										: i >= 3 && i <= 6 ? "crop"
												: i == 9 ? "bone"
														: "reserve";
				Component summary = linkText("short." + key);
				Component detail = linkText("hint");
				// Crop buttons pass the seed item's name as an argument to both texts.
				if (i >= 3 && i <= 6) {
					Component crop = SEEDS[i - 3].getName(
							SEEDS[i - 3].getDefaultInstance());
					summary = linkText("short.crop", crop);
					detail = linkText("crop_hint", crop);
				}
				// From index 9 on, the reserve buttons 10 and 11 included, the detail line is the
				// bone hint.
				if (i >= 9) {
					detail = linkText("bone_hint");
				}
				// The id string tells the compact tooltip helper which control is hovered.
				linkHelp.show("control" + i, graphics, font, summary, detail,
						mouseX, mouseY);
				return;
			}
		}
		if (isHovering(218, 192, 118, 41, mouseX, mouseY)) {
			linkHelp.show("status", graphics, font,
					linkText("short.status",
							menu.linkValue(28),
							menu.linkValue(29)),
					linkText("status_hint",
							menu.linkValue(28),
							menu.linkValue(29),
							menu.linkValue(26),
							menu.linkValue(27)),
					mouseX, mouseY);
			return;
		}
		// Nothing in the link area is hovered, so the helper is reset before falling back to slot
		// tooltips.
		linkHelp.reset();
		// An empty slot among the first four shows which seed it takes; filled slots and all other
		// slots use the default item tooltip.
		if (hoveredSlot != null
				&& hoveredSlot.index < 4
				&& !hoveredSlot.hasItem()) {
			List<Component> lines = new ArrayList<>();
			lines.add(SEEDS[hoveredSlot.index].getName(SEEDS[hoveredSlot.index].getDefaultInstance()));
			lines.add(Component.translatable(
					"gui.renrovel.cultivator.seed_reserve")
					.withStyle(ChatFormatting.GRAY));
			tooltip(graphics, lines, mouseX, mouseY);
		} else {
			super.extractTooltip(graphics, mouseX, mouseY);
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
			float partialTick) {
		// Hover regions are checked after the screen is drawn and in order, so only the first
		// match sets a tooltip; the energy region includes the bar's one-pixel border.
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		if (isHovering(ENERGY_X - 1, ENERGY_Y - 1, ENERGY_WIDTH + 2,
				ENERGY_HEIGHT + 2, mouseX, mouseY)) {
			tooltip(graphics, List.of(Component.translatable(
					"gui.renrovel.cultivator.energy", menu.storedEnergy(),
					menu.capacity()), costs()), mouseX, mouseY);
		} else if (isHovering(175, 36, 26, 48, mouseX, mouseY)) {
			tooltip(graphics, List.of(Component.translatable(
					"gui.renrovel.cultivator.fertilizer_hint",
					menu.fertilizeCost())), mouseX, mouseY);
		} else if (isHovering(8, 116, 160, 20, mouseX, mouseY)) {
			tooltip(graphics, List.of(Component.translatable(
					"gui.renrovel.cultivator.modules_hint",
					menu.interval(), menu.baseCapacity())), mouseX, mouseY);
		} else if (isHovering(8, 104, 160, 15, mouseX, mouseY)) {
			tooltip(graphics, List.of(Component.translatable(
					"gui.renrovel.cultivator.area_hint",
					menu.width(), menu.width(), menu.interval()),
					Component.translatable(
							"gui.renrovel.cultivator.seed_reserve"),
					costs()), mouseX, mouseY);
		}
	}
}
