/*
 * Mirrors a multiblock controller's state into a client screen through a 94-entry integer array,
 * and gives the screen clamped, decoded getters over it. On the server the menu holds the
 * controller, and each array entry is computed live from its inspection, assembly core, energy,
 * tanks, preparation and reactor. On the client it is built without one, so the array is a plain
 * store filled by synchronization. Client buttons arrive at clickMenuButton, which moves the layer
 * or page or calls a controller action, then broadcasts. One cartridge slot and the player
 * inventory take part in shift-click moves.
 */
package pt.renrovel.stabilizer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.lore.LoreRecords;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

/** Shared controller/part menu: layer-by-layer structure inspection plus the operation and reactor pages. */
public final class StabilizerMenu extends AbstractContainerMenu {
	/**
	 * Entries 0–12 are scalars, 13–61 are the 49 cells of the shown layer, and 62–93 carry split
	 * wide values and reactor state.
	 */
	public static final int DATA_COUNT = 94;

	/**
	 * Null in the client-side menu; every server-only branch below tests it first.
	 */
	private final StabilizerControllerBlockEntity root;
	private final Inventory inventory;
	private final ContainerData data;
	/**
	 * Index of the 7×7 layer shown (0–6), kept only on the server and sent as entry 10.
	 */
	private int layer;
	/**
	 * 0 is the structure view, 1 the operations page, 2 the reactor page, matching operations()
	 * and reactorPage().
	 */
	private int page;

	public StabilizerMenu(final int id, final Inventory inv) {
		this(id, inv, null);
	}

	public StabilizerMenu(final int id, final Inventory inv, final StabilizerControllerBlockEntity root) {
		super(StabilizerBlocks.MENU, id);
		this.root = root;
		this.inventory = inv;
		// Opens on the layer holding the first flagged cell: first 100 gives layer 100 / 49 = 2,
		// and Math.max keeps any negative index at 0.
		layer = root == null ? 0 : Math.max(0, root.inspection().first() / 49);
		data = root == null ? new SimpleContainerData(DATA_COUNT) : new ContainerData() {
			@Override
			public int get(final int i) {
				// Re-read on every call, so each entry reflects the current inspection rather than
				// a snapshot.
				final StabilizerStructure.Inspection inspection = root.inspection();
				return switch (i) {
					case 0 -> inspection.status();
					case 1 -> inspection.missing(StabilizerLayout.Kind.FRAME);
					case 2 -> inspection.missing(StabilizerLayout.Kind.COIL);
					case 3 -> inspection.missing(StabilizerLayout.Kind.GLASS);
					case 4 -> inspection.missing(StabilizerLayout.Kind.ACTUATOR);
					case 5 -> inspection.missing(StabilizerLayout.Kind.PORT);
					case 6 -> inspection.blocked();
					case 7 -> root.core().progress();
					case 8 -> root.core().direction();
					case 9 -> root.formed() ? 1 : 0;
					case 10 -> layer;
					// Shifted by one so a negative "no cell" index of -1 travels as 0; first()
					// subtracts it back.
					case 11 -> inspection.first() + 1;
					case 12 -> root.core().paused() ? 1 : 0;
					// Low 16 bits here, the rest in the next entry: 70000 stored becomes 4464 and
					// 1, and wide() rebuilds 4464 | 1 << 16 = 70000.
					case 62 -> (int) root.energy().stored() & 0xFFFF;
					case 63 -> (int) (root.energy().stored() >>> 16);
					case 64 -> (int) root.fluids().input.amount & 0xFFFF;
					case 65 -> (int) (root.fluids().input.amount >>> 16);
					case 66 -> (int) root.fluids().output.amount & 0xFFFF;
					case 67 -> (int) (root.fluids().output.amount >>> 16);
					case 68 -> root.preparation().charging() ? 1 : 0;
					case 69 -> root.preparation().testing() ? 1 : 0;
					// Rescales flow: 81000 becomes 81000 × 20000 / 81000 = 20000, which flow()
					// then clamps to 1000.
					case 70 -> (int) (root.flow() * 20000L / 81000L);
					case 71 -> root.preparation().proof();
					case 72 -> root.preparationStatus();
					case 73 -> page;
					case 74 -> root.reactor().mode().ordinal();
					case 75 -> root.reactor().reason().ordinal();
					case 76 -> root.reactor().elapsed();
					case 77 -> root.reactor().heat();
					case 78 -> root.reactor().stability();
					case 79 -> (int) root.reactor().reserve() & 0xFFFF;
					case 80 -> (int) (root.reactor().reserve() >>> 16);
					case 81 -> (int) root.reactor().output().stored() & 0xFFFF;
					case 82 -> (int) (root.reactor().output().stored() >>> 16);
					case 83 -> (int) root.reactor().gross();
					case 84 -> (int) root.reactor().own();
					case 85 -> (int) root.reactor().net();
					case 86 -> root.ignitionBlocker();
					case 87 -> root.reactor().locked() ? 1 : 0;
					case 88 -> (int) root.startupAvailable() & 0xFFFF;
					case 89 -> (int) (root.startupAvailable() >>> 16);
					case 90 -> root.core().paused() ? 1 : 0;
					case 91 -> root.reactor().visible() ? root.reactor().danger() : 0;
					case 92 -> root.canSuppress() ? 1 : 0;
					case 93 -> root.reactor().faultTicks();
					// Cell entries map to the shown layer: on layer 2, entry 13 reads cell 2 × 49
					// + 0 = 98.
					default -> i >= 13 && i < 62 ? inspection.cell(layer * 49 + i - 13) : 0;
				};
			}

			// Writes are ignored, so the server copy only ever reflects the controller.
			@Override
			public void set(final int i, final int value) {
			}

			@Override
			public int getCount() {
				return DATA_COUNT;
			}
		};
		// Slot 0 is the controller's container slot 0, or a one-item dummy on the client; it holds
		// one suppression cartridge and is usable only while the reactor page is open.
		addSlot(new Slot(root == null ? new SimpleContainer(1) : root, 0, 184, 200) {
			@Override public boolean mayPlace(final ItemStack stack) { return reactorPage() && stack.is(StabilizerBlocks.SUPPRESSION_CARTRIDGE); }
			@Override public boolean mayPickup(final Player p) { return reactorPage(); }
			@Override public boolean isActive() { return reactorPage(); }
			@Override public int getMaxStackSize() { return 1; }
		});
		// Adds slots 1–36: 1–27 are the main inventory and 28–36 the hotbar, the ranges
		// quickMoveStack relies on.
		addStandardInventorySlots(inv, 8, 150);
		addDataSlots(data);
	}
	/**
	 * Every getter clamps or masks, because the client only sees what the array holds.
	 */
	public int status() { return Math.clamp(data.get(0), 1, 5); }
	public int missing(final int kind) { return Math.max(0, data.get(kind)); }
	public int blocked() { return Math.max(0, data.get(6)); }
	public int progress() { return Math.clamp(data.get(7), 0, AssemblyCore.DURATION); }
	public int direction() { return Math.clamp(data.get(8), -1, 1); }
	public boolean formed() { return data.get(9) != 0; }
	public int layer() { return Math.clamp(data.get(10), 0, 6); }
	/**
	 * Returns -1 when entry 11 is 0.
	 */
	public int first() { return data.get(11) - 1; }
	public boolean paused() { return data.get(12) != 0; }
	/**
	 * An index outside 0–48 reads as 4, the top cell code.
	 */
	public int cell(final int i) { return i >= 0 && i < 49 ? Math.clamp(data.get(13 + i), 0, 4) : 4; }
	/**
	 * Ready only when formed, unpaused, with progress at DURATION and direction 0.
	 */
	public boolean ready() { return formed() && !paused() && progress() == AssemblyCore.DURATION && direction() == 0; }
	// Wide values travel as two 16-bit halves: low part at lo, high part at lo + 1.
	private long wide(final int lo) { return data.get(lo) & 0xFFFFL | (data.get(lo + 1) & 0xFFFFL) << 16; }
	public long energy() { return Math.min(32064000L, wide(62)); }
	/**
	 * Converts a capped tank amount to thousandths of 81000: 40500 gives 40500 × 1000 / 81000 =
	 * 500.
	 */
	public int cold() { return (int) (Math.min(StabilizerControllerBlockEntity.TANK_CAPACITY, wide(64)) * 1000L / 81000L); }
	public int hot() { return (int) (Math.min(StabilizerControllerBlockEntity.TANK_CAPACITY, wide(66)) * 1000L / 81000L); }
	public boolean charging() { return data.get(68) != 0; }
	public boolean testing() { return data.get(69) != 0; }
	public int flow() { return Math.clamp(data.get(70), 0, 1000); }
	public int proof() { return Math.clamp(data.get(71), 0, CommissioningCore.PROOF_TICKS); }
	public int preparationStatus() { return Math.clamp(data.get(72), 0, 12); }
	public boolean operations() { return data.get(73) == 1; }
	public boolean reactorPage() { return data.get(73) == 2; }
	public int reactorMode() { return Math.clamp(data.get(74), 0, 5); }
	public int reactorReason() { return Math.clamp(data.get(75), 0, 7); }
	/**
	 * Only the low 16 bits of elapsed are read.
	 */
	public int reactorElapsed() { return Math.max(0, data.get(76) & 0xFFFF); }
	public int heat() { return Math.clamp(data.get(77), SingularityCore.AMBIENT, SingularityCore.MAX_HEAT); }
	public int stability() { return Math.clamp(data.get(78), 0, 1000); }
	public long reserve() { return Math.min(SingularityCore.RESERVE, wide(79)); }
	public long output() { return Math.min(SingularityCore.OUTPUT_CAPACITY, wide(81)); }
	/**
	 * Read as unsigned 16-bit, so a value above 65535 arrives wrapped.
	 */
	public long gross() { return data.get(83) & 0xFFFFL; }
	public long own() { return data.get(84) & 0xFFFFL; }
	public long net() { return data.get(85) & 0xFFFFL; }
	public int ignitionBlocker() { return Math.clamp(data.get(86), 0, 7); }
	public boolean locked() { return data.get(87) != 0; }
	public long startupAvailable() { return wide(88); }
	public boolean reactorPaused() { return data.get(90) != 0; }
	/**
	 * Modes 1–3 count as a live core; mode 4 is cooling.
	 */
	public boolean liveCore() { return reactorMode() >= 1 && reactorMode() <= 3; }
	public boolean cooling() { return reactorMode() == 4; }
	public boolean showDeadline() { return liveCore() && danger() > 0; }
	public int cooldownSeconds() {
		// Rounds cooldown ticks up to whole seconds: 41 ticks gives ceilDiv(41, 20) = 3.
		return cooling() && !reactorPaused() ? Math.ceilDiv(SingularityCore.cooldownTicks(heat(), flow() > 0), 20) : 0;
	}
	/**
	 * Zero unless the core is live; the server also sends 0 while the reactor is not visible.
	 */
	public int danger() { return liveCore() ? Math.clamp(data.get(91), 0, SingularityCore.FINAL_TICKS) : 0; }
	public boolean canSuppress() { return data.get(92) != 0; }
	public int faultTicks() { return Math.clamp(data.get(93), 0, SingularityCore.FAULT_GRACE); }

	/**
	 * A client menu has no controller and always stays open; the server asks the controller.
	 */
	@Override public boolean stillValid(final Player p) { return root == null || root.valid(p); }

	@Override
	public boolean clickMenuButton(final Player p, final int button) {
		// Link actions are handed off before the ownership checks below.
		if (button >= MachineItemLink.FIRST_ACTION) return MachineLinkMenu.action(this, inventory, root, p, button);
		// Rejects clicks with no controller, from a player other than this inventory's owner, or
		// while this menu is not open.
		if (root == null || p != inventory.player || p.containerMenu != this || !stillValid(p)) return false;
		switch (button) {
			case 0 -> layer = Math.max(0, layer - 1);
			case 1 -> layer = Math.min(6, layer + 1);
			case 2 -> {
				root.refresh();
				// After a refresh, jumps to the first flagged layer; with no flagged cell the
				// layer stays put.
				if (root.inspection().first() >= 0) layer = root.inspection().first() / 49;
			}
			case 3 -> {
				if (!root.replay()) return false;
			}
			// Toggles the operations page; pressed on the reactor page, it switches to operations.
			case 4 -> page = page == 1 ? 0 : 1;
			case 5 -> {
				// Turning charging on needs transferReady, but turning it off is always attempted.
				if (!root.preparation().charging() && !root.transferReady()) return false;
				if (!root.setCharging(!root.preparation().charging())) return false;
			}
			case 6 -> {
				if (!root.preparation().testing() && !root.transferReady()) return false;
				if (!root.setTesting(!root.preparation().testing())) return false;
			}
			case 7 -> page = page == 2 ? 0 : 2;
			case 8 -> {
				if (!root.ignite()) return false;
				// Ignition is recorded only after it succeeds, and only for a server player.
				if (p instanceof ServerPlayer player) LoreRecords.recordIgnition(player);
			}
			case 9 -> {
				if (!root.stop()) return false;
			}
			case 10 -> {
				if (!root.suppress()) return false;
			}
			default -> {
				return false;
			}
		}
		// Pushes the new state right away so the screen shows the result of the click.
		broadcastChanges();
		return true;
	}

	@Override
	public ItemStack quickMoveStack(final Player p, final int i) {
		if (i < 0 || i >= slots.size()) return ItemStack.EMPTY;
		final Slot slot = slots.get(i);
		if (!slot.isActive() || !slot.hasItem()) return ItemStack.EMPTY;
		final ItemStack stack = slot.getItem();
		final ItemStack copy = stack.copy();
		// The cartridge goes back to slots 1–36, filled from the end, so the hotbar is tried
		// first.
		if (i == 0) {
			if (!moveItemStackTo(stack, 1, 37, true)) return ItemStack.EMPTY;
		} else if (reactorPage() && stack.is(StabilizerBlocks.SUPPRESSION_CARTRIDGE)) {
			if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(stack, i < 28 ? 28 : 1, i < 28 ? 37 : 28, false)) {
			return ItemStack.EMPTY;
		}
		// An emptied source slot is cleared; a partly moved stack is only marked changed.
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		slot.onTake(p, stack);
		return copy;
	}
}
