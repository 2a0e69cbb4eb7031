/*
 * Draws a first-person suit HUD and keeps a crosshair scan target that the HUD reads. `tick`
 * refreshes `scanPlayer` and `scanTarget` every fourth player tick while the helmet visor is
 * online, and clears both otherwise. `draw` shows only an offline label and the power-link dock
 * when the visor is off. Otherwise it lays out a frame and header, one row per armor piece, the
 * dock, an optional target panel, an active-systems list and module badges. The armor loop also
 * ORs every piece's active bits into one mask, which the systems list and badges both read.
 */
package pt.renrovel.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.armor.ArmorData;
import pt.renrovel.armor.ArmorKind;
import pt.renrovel.armor.ArmorModule;
import pt.renrovel.armor.ExoPowerLink;
import pt.renrovel.armor.QuantumArmor;

/**
 * Full-suit command overlay, shown while the exo helmet's visor is online.
 */
final class ExoVisor {
	private static final int CYAN = 0xFF79DCE2;
	private static final int VIOLET = 0xFFB99BDC;
	private static final int TEXT = 0xFFD2E6EC;
	private static final int MUTED = 0xFF9BBBC9;
	private static final int BORDER = 0xB45CA5B6;
	private static final int PANEL = 0xBB0E1D2B;
	private static final int TROUGH = 0xD8233B4A;
	private static final int WARNING = 0xFFE1AB8B;
	private static final int SCAN_RANGE = 24;
	private static final ArmorKind[] PIECES = ArmorKind.values();
	private static final ArmorModule[] MODULES = ArmorModule.values();
	/**
	 * Lazily filled cache of badge stacks, indexed by module ordinal, so the item for each badge
	 * is built once and reused on later frames.
	 */
	private static final ItemStack[] BADGES = new ItemStack[MODULES.length];

	/**
	 * Records which player instance the cached target was scanned for; `draw` ignores the target
	 * when the current player is a different instance.
	 */
	private static LocalPlayer scanPlayer;
	private static LivingEntity scanTarget;

	/** Refresh the more expensive crosshair scan on a fixed cadence. */
	static void tick(Minecraft client) {
		var player = client.player;
		// Clearing here means a target is never shown again once the visor goes offline or drawing
		// is suppressed.
		if (!canDraw(client) || !online(player.getItemBySlot(EquipmentSlot.HEAD))) {
			scanPlayer = null;
			scanTarget = null;
			return;
		}
		// A player instance seen for the first time is scanned at once; after that, only when
		// `tickCount` is a multiple of 4.
		if (player == scanPlayer && player.tickCount % 4 != 0) return;

		scanPlayer = player;
		Vec3 eye = player.getEyePosition();
		Vec3 view = player.getViewVector(1.0F);
		Vec3 end = eye.add(view.scale(SCAN_RANGE));
		var blockHit = player.pick(SCAN_RANGE, 1.0F, false);
		// The entity search uses squared distance and stops at the first block hit, so blocks hide
		// entities behind them; a miss allows the full 24² = 576.
		double blockRange = blockHit.getType() == HitResult.Type.MISS ? SCAN_RANGE * SCAN_RANGE
				: blockHit.getLocation().distanceToSqr(eye);
		scanTarget = ProjectileUtil.getEntityHitResult(player, eye, end,
				player.getBoundingBox().expandTowards(view.scale(SCAN_RANGE)).inflate(1.0),
				entity -> entity instanceof LivingEntity living && living.isAlive() && entity.isPickable()
						&& !entity.isSpectator() && !entity.isInvisibleTo(player), blockRange) instanceof EntityHitResult hit
				? (LivingEntity) hit.getEntity() : null;
	}

	static void draw(GuiGraphicsExtractor g, Minecraft client, String consoleKey, String scanKey) {
		if (!canDraw(client)) return;
		var player = client.player;
		ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
		ItemStack link = ExoPowerLink.equipped(player);
		int width = g.guiWidth(), height = g.guiHeight();
		// Side column width is half of what is left after a 108 px centre, minus 12, kept within
		// 76–123. A 320-wide screen gives 106 − 12 = 94.
		int side = Math.clamp((width - 108) / 2 - 12, 76, 123);
		boolean compact = width < 375 || height < 229;
		if (!online(head)) {
			if (head.is(QuantumArmor.HELMET) && ArmorData.visor(head))
				label(g, client, QuantumArmor.text("visor_offline"), 12, 12, side, VIOLET);
			if (!link.isEmpty())
				dock(g, client, player, link, 11, Math.min(31, height - 28), side, consoleKey);
			return;
		}

		int row = compact ? 20 : 23;
		int y = compact ? 48 : 57;
		int right = width - side - 11;
		int systemMask = 0;
		frame(g, width, height);
		header(g, client, player, width, side, compact);
		if (!compact) {
			label(g, client, QuantumArmor.text("hud_keys", consoleKey, scanKey),
					13, 47, side - 4, MUTED);
		}
		for (ArmorKind kind : PIECES) {
			ItemStack stack = player.getItemBySlot(kind.type.getSlot());
			systemMask |= ArmorData.active(stack);
			// Rows are placed by the kind's ordinal, and each panel is 3 px shorter than the row,
			// which leaves a gap between rows.
			armor(g, client, kind, stack, 11, y + kind.ordinal() * row,
					side, row - 3);
		}
		dock(g, client, player, link, 11, y + PIECES.length * row + 3,
				side, consoleKey);
		int rightY = y;
		// The target panel is drawn only for a living target scanned for this player; the systems
		// list then starts 6 px below it.
		if (player == scanPlayer && scanTarget != null && scanTarget.isAlive()) {
			int scanBottom = scan(g, client, player, scanTarget, right, y, side, compact);
			rightY = scanBottom + 6;
			reticle(g, width / 2, height / 2, scanTarget instanceof Enemy ? VIOLET : CYAN);
		}
		systems(g, client, systemMask, right, rightY, side, height - 44);
		// `edgeRoom` is how many 22 px badge slots fit between the two side columns. Width 320
		// with side 94 gives (320 − 216) / 22 = 4.
		badges(g, width / 2, (width - (side + 14) * 2) / 22, systemMask);
	}

	private static boolean canDraw(Minecraft client) {
		return client.player != null && !client.player.isSpectator()
				&& client.level != null && client.gui.screen() == null
				&& !client.gui.hud.isHidden()
				&& client.options.getCameraType().isFirstPerson();
	}

	private static boolean online(ItemStack head) {
		// Online needs all three: a quantum helmet, the visor flag on it, and the visor's active
		// bit set.
		return head.is(QuantumArmor.HELMET) && ArmorData.visor(head)
				&& (ArmorData.active(head) & ArmorData.VISOR_ACTIVE) != 0;
	}

	private static void frame(GuiGraphicsExtractor g, int width, int height) {
		for (int x : new int[] { 4, width - 5 }) {
			g.fill(x, 19, x + 1, height - 20, 0x658B74AB);
			g.fill(x, 31, x + 1, 60, 0xB079DCE2);
			g.fill(x, height - 57, x + 1, height - 27, 0x928B74AB);
		}
		g.fill(8, 8, width / 2 - 81, 9, BORDER);
		g.fill(width / 2 + 81, 8, width - 8, 9, BORDER);
		g.fill(8, height - 7, 70, height - 6, BORDER);
		g.fill(width - 70, height - 7, width - 8, height - 6, BORDER);
	}

	private static void header(GuiGraphicsExtractor g, Minecraft client, LocalPlayer player,
			int width, int side, boolean compact) {
		panel(g, 11, 28, side, compact ? 16 : 28, BORDER);
		label(g, client, QuantumArmor.text("suit_online"), 16, 32, side - 10, CYAN);

		// The ribbon fills the space between the side columns, clamped to 100–200 px and centred.
		int ribbonWidth = Math.clamp(width - (side + 14) * 2, 100, 200);
		int ribbonX = (width - ribbonWidth) / 2;
		panel(g, ribbonX, 30, ribbonWidth, 14, BORDER);
		Component cardinal = QuantumArmor.text("direction." + player.getDirection().getName());
		String coordinates = player.getBlockX() + "  " + player.getBlockY()
				+ "  " + player.getBlockZ();
		label(g, client, cardinal, ribbonX + 5, 33, 37, CYAN);
		g.fill(ribbonX + 43, 33, ribbonX + 44, 41, BORDER);
		label(g, client, Component.literal(coordinates), ribbonX + 49, 33,
				ribbonWidth - 53, TEXT);
	}

	private static void armor(GuiGraphicsExtractor g, Minecraft client, ArmorKind kind, ItemStack stack,
			int x, int y, int width, int height) {
		// A slot counts as installed only when the stack's stored kind matches this row's kind.
		boolean installed = ArmorData.kind(stack) == kind;
		panel(g, x, y, width, height, installed ? BORDER : 0x8053657C);
		g.fill(x + 2, y + 2, x + 3, y + height - 2, installed ? CYAN : TROUGH);
		if (installed) g.fakeItem(stack, x + 5, y + (height - 16) / 2);
		label(g, client, QuantumArmor.text("short." + kind.ordinal()), x + 24, y + 3,
				width - 50, installed ? TEXT : MUTED);
		if (!installed) return;

		long energy = ArmorData.energy(stack);
		long maximum = kind.capacity;
		// Truncates toward zero: 750 of 1000 gives 75.
		int percent = (int) (100L * energy / maximum);
		label(g, client, Component.literal(percent + "%"), x + width - 25, y + 3,
				22, MUTED);
		gauge(g, x + 24, y + height - 5, width - 30, 2, energy / (double) maximum, CYAN);
	}

	private static void dock(GuiGraphicsExtractor g, Minecraft client, LocalPlayer player,
			ItemStack link, int x, int y, int width, String consoleKey) {
		ExoPowerLink.State state = ExoPowerLink.state(player);
		int color = linkColor(state);
		panel(g, x, y, width, 26, BORDER);
		g.outline(x + 4, y + 4, 18, 18, color);
		g.fill(x + 5, y + 5, x + 21, y + 21, TROUGH);
		if (link.isEmpty()) {
			// An empty slot shows a plus sign.
			label(g, client, Component.literal("+"), x + 10, y + 9, 8, MUTED);
		} else {
			g.fakeItem(link, x + 5, y + 5);
		}
		label(g, client, QuantumArmor.text("link_short").copy().append(" · " + consoleKey),
				x + 26, y + 4, width - 30, TEXT);
		label(g, client, QuantumArmor.text(state.translation()), x + 26, y + 15,
				width - 30, color);
	}

	static int linkColor(ExoPowerLink.State state) {
		// The default branch gives the warning colour to every state not listed.
		return switch (state) {
			case CHARGING, READY -> CYAN;
			case PAUSED, WAITING, CONNECTING -> VIOLET;
			case EMPTY -> MUTED;
			default -> WARNING;
		};
	}

	private static int scan(GuiGraphicsExtractor g, Minecraft client, LocalPlayer player, LivingEntity target,
			int x, int y, int width, boolean compact) {
		boolean hostile = target instanceof Enemy;
		var holder = target.getType().builtInRegistryHolder();
		boolean smite = holder.is(EntityTypeTags.SENSITIVE_TO_SMITE);
		boolean arthropod = holder.is(EntityTypeTags.SENSITIVE_TO_BANE_OF_ARTHROPODS);
		int color = hostile ? VIOLET : CYAN;
		int height = 47;
		Component weakness = smite || arthropod ? weakness(smite, arthropod) : null;
		int lines = weakness == null ? 0 : client.font.split(weakness, width - 10).size();
		// The panel grows by 4 px, plus 10 for the heading when not compact, plus 10 per wrapped
		// line. Non-compact with two lines gives 47 + 4 + 10 + 20 = 81.
		if (weakness != null) height += 4 + (compact ? 0 : 10) + lines * 10;
		panel(g, x, y, width, height, color);
		label(g, client, QuantumArmor.text("scan_target"), x + 5, y + 4,
				width - 9, color);
		label(g, client, target.getDisplayName(), x + 5, y + 14, width - 10, TEXT);

		int distance = Math.round(player.distanceTo(target));
		Component range = QuantumArmor.text(hostile ? "scan_hostile"
				: "scan_neutral", distance);
		label(g, client, range, x + 5, y + 24, width - 10, MUTED);

		float health = target.getHealth(), maxHealth = target.getMaxHealth();
		gauge(g, x + 5, y + 36, width - 10, 7, health / Math.max(1.0F, maxHealth),
				hostile ? 0xFF5E3B69 : 0xFF24505A);
		label(g, client, QuantumArmor.text("scan_health", (int) Math.ceil(health),
				(int) Math.ceil(maxHealth)), x + 7, y + 35, width - 14, TEXT);

		if (weakness != null) {
			if (!compact)
				label(g, client, QuantumArmor.text("scan_weakness"), x + 5,
						y + 48, width - 10, MUTED);
			ConsoleText.wrap(g, client.font, weakness, x + 5,
					y + (compact ? 48 : 58), width - 10, lines * 10, VIOLET);
		}
		// Returns the panel's bottom edge so the caller can stack the next panel below it.
		return y + height;
	}

	/** Build a compact status line for the target's vanilla weaknesses. */
	private static Component weakness(boolean smite, boolean arthropod) {
		var undead = Component.translatable("enchantment.minecraft.smite");
		var insect = Component.translatable("enchantment.minecraft.bane_of_arthropods");
		// When both tags apply, the two names are joined into one line.
		return smite && arthropod ? undead.append(" · ").append(insect)
				: smite ? undead : insect;
	}

	private static void systems(GuiGraphicsExtractor g, Minecraft client, int systemMask, int x,
			int y, int width, int bottom) {
		// Masking to the low `MODULES.length` bits means no other bits are counted as systems.
		int active = Integer.bitCount(systemMask & ((1 << MODULES.length) - 1));
		// Rows are limited to 5 and to the space between the 16 px heading and `bottom`, at 11 px
		// each. For y 57 and bottom 196: (196 − 57 − 16) / 11 = 11, then capped to 5.
		int rows = Math.min(5, (bottom - y - 16) / 11);
		if (rows < 1 || active == 0) return;
		// On overflow the last row is kept for the "more" line. For example, 7 active systems with
		// 5 rows show 4 entries and "3 more".
		int displayed = active > rows ? rows - 1 : active;
		// The panel height counts the "more" line as one of its rows, so it fits within `rows`.
		panel(g, x, y, width, 15 + Math.min(active, rows) * 11, BORDER);
		label(g, client, QuantumArmor.text("systems_active"), x + 5, y + 4,
				width - 10, CYAN);
		int drawn = 0;
		for (ArmorModule module : MODULES) {
			if (drawn == displayed) break;
			if ((systemMask & (1 << module.ordinal())) == 0) continue;
			int rowY = y + 16 + drawn++ * 11;
			g.fill(x + 6, rowY + 3, x + 9, rowY + 6, 0xFF000000 | module.color);
			label(g, client,
					Component.translatable("armor_module.renrovel." + module.name().toLowerCase(Locale.ROOT)),
					x + 13, rowY, width - 18, TEXT);
		}
		if (active > displayed)
			label(g, client, QuantumArmor.text("more_systems", active - displayed),
					x + 5, y + 16 + drawn * 11, width - 10, MUTED);
	}

	/** Draw icons for the active modules in a row below the header. */
	private static void badges(GuiGraphicsExtractor g, int centerX, int edgeRoom, int systemMask) {
		int active = Integer.bitCount(systemMask & ((1 << MODULES.length) - 1));
		// Never more than 6 badges, nor more than fit or are active.
		int count = Math.min(Math.min(6, edgeRoom), active);
		// Each badge takes 22 px (19 wide plus 3 gap); starting at count × 11 left of centre
		// spreads the row evenly across the centre. Three badges start at centreX − 33.
		int x = centerX - count * 11;
		for (ArmorModule module : MODULES) {
			if (count == 0) break;
			int index = module.ordinal();
			if ((systemMask & (1 << index)) == 0) continue;
			if (BADGES[index] == null)
				BADGES[index] = new ItemStack(QuantumArmor.module(module, 1));
			panel(g, x, 48, 19, 19, BORDER);
			g.fakeItem(BADGES[index], x + 1, 49);
			g.fill(x + 7, 68, x + 12, 69, 0xFF000000 | module.color);
			x += 22;
			--count;
		}
	}

	/**
	 * Four L-shaped corner brackets around the screen centre, spanning 44 by 32 px, framing the
	 * scanned target.
	 */
	private static void reticle(GuiGraphicsExtractor g, int centerX, int centerY, int color) {
		g.fill(centerX - 22, centerY - 16, centerX - 15, centerY - 15, color);
		g.fill(centerX + 15, centerY - 16, centerX + 22, centerY - 15, color);
		g.fill(centerX - 22, centerY + 15, centerX - 15, centerY + 16, color);
		g.fill(centerX + 15, centerY + 15, centerX + 22, centerY + 16, color);
		for (int x : new int[] { centerX - 22, centerX + 21 }) {
			g.fill(x, centerY - 16, x + 1, centerY - 9, color);
			g.fill(x, centerY + 9, x + 1, centerY + 16, color);
		}
	}

	private static void gauge(GuiGraphicsExtractor g, int x, int y, int width, int height,
			double fraction, int color) {
		g.fill(x, y, x + width, y + height, TROUGH);
		// The fraction is clamped, so values outside 0–1 still fit the trough, and the fill is
		// skipped when it rounds to zero.
		int filled = (int) Math.round(Math.clamp(fraction, 0.0, 1.0) * width);
		if (filled > 0) g.fill(x, y, x + filled, y + height, color);
	}

	private static void panel(GuiGraphicsExtractor g, int x, int y, int width,
			int height, int border) {
		g.fill(x, y, x + width, y + height, PANEL);
		g.outline(x, y, width, height, border);
	}

	private static void label(GuiGraphicsExtractor g, Minecraft client, Component text, int x, int y,
			int width, int color) {
		ConsoleText.line(g, client.font, text, x, y, width, color);
	}

	private ExoVisor() {}
}
