/*
 * Draws the combustion generator's container screen, and its resonance-profile variant, from
 * values the menu exposes. extractBackground paints the frame, slot tints, a vertical charge
 * gauge, a fuel burn bar and a generating lamp at leftPos/topPos offsets. extractLabels writes the
 * tier numeral, module names, status and power and yield rows in screen-local coordinates.
 * extractRenderState adds hover tooltips over the gauge, the module slots and the fuel bar. Layout
 * sizes and colours switch on the tier helpers and the generator profile, so each drawing method
 * must stay in step with the hover boxes.
 */
package pt.renrovel.client;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.energy.GeneratorProfile;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.menu.CombustionGeneratorMenu;

/** Combustion generator screen with a QF status readout. */
public final class CombustionGeneratorScreen extends LinkedMachineScreen<CombustionGeneratorMenu> {
	private static final int TEXT = 0xFFE5DFD5, MUTED = 0xFFAAA294, AMBER = 0xFFEDB565;

	public CombustionGeneratorScreen(final CombustionGeneratorMenu menu, final Inventory inventory, final Component title) {
		super(menu, inventory, title, 176, 208);
	}

	/**
	 * True for every tier other than BASIC, QUANTUM included, which is why the layout checks test
	 * advanced() before industrial().
	 */
	private boolean industrial() {
		return menu.tier() != MachineTier.BASIC;
	}

	private boolean advanced() {
		return menu.tier() == MachineTier.QUANTUM;
	}

	private boolean resonance() {
		return menu.profile() == GeneratorProfile.RESONANCE;
	}

	/**
	 * The profile is chosen first, then the tier. Advanced is tested before industrial because
	 * quantum machines also count as industrial. A non-resonance basic machine falls back to
	 * AMBER.
	 */
	private int accent() {
		return resonance() ? advanced() ? 0xFFDFB8FF : industrial() ? 0xFF7FD7DF : 0xFFB897F4
				: advanced() ? 0xFFBD98F4 : industrial() ? 0xFF7FD7DF : AMBER;
	}

	@Override
	public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float
										   partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		final int x = leftPos, y = topPos;
		MachinePanels.frame(graphics, resonance() ? "resonator" : "combustion", x, y, 176, 208);
		graphics.fill(x + 8, y + 23, x + 168, y + 24, 0xFF866F50);
		graphics.fill(x + 8, y + 108, x + 168, y + 109, 0xFF514A40);

		// Upgrade slots are tinted with the accent colour; every other slot uses the neutral frame.
		for (final Slot slot : menu.slots) {
			final int sx = x + slot.x, sy = y + slot.y;
			// Index 0 is never tinted; only indices 1 up to the tier's upgradeSlots() count get
			// the accent. For example, two upgrade slots tint indices 1 and 2.
			MachinePanels.slot(graphics, sx, sy, slot.index > 0 && slot.index <= menu.tier().upgradeSlots() ?
					accent() : 0xFF697D88);
		}

		graphics.fill(x + 13, y + 29, x + 25, y + 69, 0xFF85786A);
		graphics.fill(x + 14, y + 30, x + 24, y + 68, 0xFF171714);
		// The stored-to-capacity ratio is scaled to a 36 px gauge, and the 36L literal makes the
		// product a long. For example, 5000 of 10000 gives 18 px, filled upward from y + 67.
		final int charge = (int) (menu.storedEnergy() * 36L / menu.capacity());
		if (charge > 0) graphics.fill(x + 15, y + 67 - charge, x + 23, y + 67, accent());

		// Quantum uses a thin 116 by 4 strip lower on the panel. The other tiers use a 10 px tall
		// bar, 24 px wide on industrial and 36 px wide on basic.
		final int bx = advanced() ? 38 : 70, by = advanced() ? 68 : 43, barWidth = advanced() ? 116 : industrial() ?
				24 : 36, bh = advanced() ? 4 : 10;
		graphics.fill(x + bx, y + by, x + bx + barWidth, y + by + bh, 0xFF85786A);
		graphics.fill(x + bx + 1, y + by + 1, x + bx + barWidth - 1, y + by + bh - 1, 0xFF171714);
		// The consumed fraction is scaled to the inner width, barWidth - 4. For example, a total
		// of 200 with 50 remaining on a basic bar gives 150 * 32 / 200 = 24 px. With no fuel, or a
		// zero total, the result is 0 and no division happens.
		final int burn = menu.fuelTotal() > 0 && menu.fuelRemaining() > 0 ? (menu.fuelTotal() - menu
				.fuelRemaining()) * (barWidth - 4) / menu.fuelTotal() : 0;
		if (burn > 0)
			graphics.fill(x + bx + 2, y + by + (advanced() ? 1 : 2), x + bx + 2 + burn, y + by + bh - (advanced() ? 1 : 2), accent());
		graphics.fill(x + 156, y + 10, x + 164, y + 18, menu.isGenerating() ? accent() : 0xFF6D665B);
	}

	protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
		graphics.text(font, title, 8, 10, TEXT, false);
		graphics.text(font, Component.literal(advanced() ? "III" : industrial() ? "II" : "I"), advanced() ? 134 :
				industrial() ? 140 : 146, 10, accent(), false);
		graphics.centeredText(font, Component.translatable("gui.renrovel.combustion.fuel"), 52, 28, MUTED);
		graphics.centeredText(font, Component.translatable("gui.renrovel.combustion." + (industrial() ?
												   "modules" : "module")), advanced() ? 126 : industrial() ? 132 : 124, 28,
				MUTED);
		// Basic shows only slot 0. Industrial joins slots 0 and 1 with " + ", or shows slot 1
		// alone when slot 0 is NONE.
		Component modules = moduleName(menu.upgrade());
		if (industrial() && menu.upgrade(1) != MachineUpgrade.NONE)
			modules = menu.upgrade() == MachineUpgrade.NONE ? moduleName(menu.upgrade(1)) : modules.copy().append(" + ")
					.append(moduleName(menu.upgrade(1)));
		// Quantum replaces the names with a count of non-NONE modules across slots 0 to 2, out of
		// 3.
		if (advanced()) {
			int count = 0;
			for (int i = 0; i < 3; i++) if (menu.upgrade(i) != MachineUpgrade.NONE) count++;
			modules = Component.translatable("gui.renrovel.combustion.installed", count, 3);
		}
		graphics.centeredText(font, modules, 88, 59, MUTED);

		// Status codes 1 to 3 pick a translation suffix; any other value, 0 included, shows as
		// idle.
		final String status = switch (menu.status()) {
			case 1 -> "generating";
			case 2 -> "no_fuel";
			case 3 -> "full";
			default -> "idle";
		};
		graphics.text(font, "QF", 13, 74, accent(), false);
		graphics.centeredText(font, Component.translatable("gui.renrovel.combustion." + status), 88, 74, menu.isGenerating() ? accent() : MUTED);
		row(graphics, "power", Component.literal(menu.generationRate() + " QF/t"), 88);
		row(graphics, resonance() ? "yield_resonance" : "yield", Component.literal(menu.fuelYield() + " QF"), 100);
		graphics.text(font, playerInventoryTitle, 8, 112, MUTED, false);
	}

	/**
	 * The translation key comes from the enum name lowercased with Locale.ROOT, so the key does
	 * not change with the user's default locale.
	 */
	private Component moduleName(final MachineUpgrade upgrade) {
		return Component.translatable("gui.renrovel.combustion.module_" + upgrade.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * The label sits at x 8 and the value is right-aligned to end at x 168.
	 */
	private void row(final GuiGraphicsExtractor g, final String key, final Component value, final int y) {
		g.text(font, Component.translatable("gui.renrovel.combustion." + key), 8, y, MUTED, false);
		g.text(font, value, 168 - font.width(value), y, TEXT, false);
	}

	/**
	 * Hover regions are tested in order: gauge, module area, fuel bar. Only the first match sets a
	 * tooltip. The non-quantum fuel box is 25 px tall, taller than the 10 px bar that is drawn.
	 */
	@Override
	public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		if (isHovering(13, 29, 12, 40, mouseX, mouseY))
			tooltip(g, List.of(Component.translatable("gui.renrovel.combustion.energy", menu.storedEnergy(),
					menu.capacity()), Component.translatable("gui.renrovel.combustion.transfer", menu.outputLimit())), mouseX, mouseY);
		else if (isHovering(advanced() ? 81 : industrial() ? 109 : 115, 39, advanced() ? 74 : industrial() ? 46 : 18,
				18, mouseX, mouseY)) {
			// Quantum splits the area from leftPos + 81 into 28 px columns clamped to 0 to 2. For
			// example, a mouse 120 px right of leftPos gives (120 - 81) / 28 = 1. Industrial picks
			// slot 1 at or right of leftPos + 137.
			final int module = advanced() ? Math.clamp((mouseX - leftPos - 81) / 28, 0, 2) : industrial() && mouseX >=
					leftPos + 137 ? 1 : 0;
			// Resonance hints append the tier number to the key. The last line shows
			// capacity_locked when the hovered module is CAPACITY and stored energy exceeds
			// baseCapacity.
			tooltip(g, List.of(moduleName(menu.upgrade(module)), Component.translatable("gui.renrovel.combustion." + (advanced() ?
							"tier3" : industrial() ? "tier2" : "tier")), Component.translatable(
							"gui.renrovel.combustion." + (resonance() ? "resonance_hint" + menu.tier().number() : advanced() ?
									"modules_hint3" : industrial() ? "modules_hint2" : "modules_hint")),
					Component.translatable(menu.upgrade(module) == MachineUpgrade.CAPACITY && menu
							.storedEnergy() > menu.baseCapacity() ?
												   "gui.renrovel.combustion.capacity_locked" :
												   "gui.renrovel.combustion.module_hint", menu.baseCapacity())), mouseX, mouseY);
		} else if (isHovering(advanced() ? 38 : 70, advanced() ? 68 : 43, advanced() ? 116 : industrial() ? 24 : 36, advanced() ? 4 : 25, mouseX, mouseY))
			tooltip(g, List.of(Component.translatable("gui.renrovel.combustion.remaining", menu.fuelRemaining(),
							menu.fuelTotal()), Component.translatable("gui.renrovel.combustion." + (resonance() ?
																						 "frozen_fragment" :
																						 "frozen_yield"))), mouseX, mouseY);
	}

	/**
	 * Each component is wrapped to min(220, width - 20) px and the pieces are flattened into one
	 * tooltip.
	 */
	private void tooltip(final GuiGraphicsExtractor g, final List<Component> lines, final int x, final int y) {
		g.setTooltipForNextFrame(font, lines.stream().flatMap(c -> font.split(c, Math.min(220, width - 20))
				.stream()).toList(), x, y);
	}
}
