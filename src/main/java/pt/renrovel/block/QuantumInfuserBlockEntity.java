/*
 * Runs one tiered infusion machine. It keeps an input slot, an output slot and up to three upgrade
 * slots, and limits how much energy it accepts in each game tick. Each server tick resolves a
 * recipe for the input and drives the InfuserCore. Work is committed only when the core reports a
 * finished cycle; with a level-five speed upgrade the tick may repeat this in a burst. At the
 * QUANTUM tier, work and energy intake also need a multiblock structure, which is re-inspected
 * when marked dirty and at least every ten ticks. Clients get only render data, sent as a reduced
 * update tag that loadAdditional tells apart from a full save.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.energy.InfuserCore;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.InfuserMultiblockLayout;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.menu.QuantumInfuserMenu;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelReceiver;
import pt.renrovel.recipe.InfusionRecipe;
import pt.renrovel.recipe.QuantumProcessingRecipe;
import pt.renrovel.recipe.RegisteredProcessing;

/** Device state and server-side automation for the Quantum Infuser. */
public final class QuantumInfuserBlockEntity extends BlockEntity
		implements WorldlyContainer, MenuProvider, RenroVelReceiver, LinkedMachine {
	/**
	 * Slots from CONTAINER_SIZE upward are upgrade slots, and slot CONTAINER_SIZE + n mirrors core
	 * upgrade n.
	 */
	public static final int INPUT = 0;
	public static final int OUTPUT = 1;
	public static final int CONTAINER_SIZE = 2;

	private final MachineItemLink itemLink = new MachineItemLink();
	@Override public MachineItemLink itemLink() { return this.itemLink; }

	private final InfuserCore core;
	private final RegisteredProcessing processing = new RegisteredProcessing(QuantumProcessingRecipe.Kind.INFUSION);
    /**
     * The list always has five entries, two processing slots and three upgrade slots, whatever the
     * tier; getContainerSize decides how many of them are exposed.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(2 + 3, ItemStack.EMPTY);
	private boolean dismantling;
	/**
	 * Starts at -1 so that the first server setChanged differs from any signal computed from a
	 * non-negative stored amount and notifies comparators once.
	 */
	private int lastComparatorSignal = -1;
	/**
	 * Together with receivedThisTick, tracks the per-game-tick intake for receiveFrom;
	 * Long.MIN_VALUE never equals a game time, so the first transfer starts a fresh count.
	 */
	private long lastReceiveTick = Long.MIN_VALUE;
	private long receivedThisTick;
	/**
	 * Stays true except when loadAdditional reads a QUANTUM-tier save without a positive
	 * structure_revision.
	 */
	private boolean structureMigrated = true;
	/**
	 * Set by migration; the owed casings and coils are paid into the player inventory on open, or
	 * dropped when the block is removed.
	 */
	private boolean legacyCredit;
	private boolean formed;
	private boolean structureDirty = true;
	/**
	 * Re-entrancy latch held while the structure is inspected, so invalidateStructure calls
	 * triggered during inspection or binding are ignored.
	 */
	private boolean validating;
	private long nextStructureCheck;
	private long animationTicks;
	private long clientAnimationTick;
	private AdvancedInfuserStructure.Inspection structure =
			new AdvancedInfuserStructure.Inspection(AdvancedInfuserStructure.MISSING, InfuserMultiblockLayout.CASINGS, InfuserMultiblockLayout.COILS, 0);

    /**
     * Menu sync carries only 16-bit values, so energy longs are split: stored 70000 gives index 0
     * = 4464 and index 8 = 1, because 70000 = 65536 + 4464; capacity uses indices 7 and 9 the same
     * way.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> (int) core.energy().stored() & 0xFFFF;
                case 1 -> core.progress();
                case 2 -> core.isWorking() ? 1 : 0;
                case 3 -> core.recipeId();
                case 4 -> core.processTicks();
                case 5 -> (int) core.energyPerTick();
                case 6 -> processingStatus();
                case 7 -> (int) energy().capacity() & 0xFFFF;
                case 8 -> (int) (energy().stored() >>> 16) & 0xFFFF;
                case 9 -> (int) (energy().capacity() >>> 16) & 0xFFFF;
                // Indices 10 to 12 report the upgrade ids of core upgrade slots 0, 1 and 2.
                case 10, 11, 12 -> core.upgrade(index - 10).id();
				case 13 -> core.configuredTicks(core.recipeId());
				case 14 -> core.configuredCost(core.recipeId());
				// Below the QUANTUM tier the structure status always reads 0.
				case 15 -> core.tier() == MachineTier.QUANTUM ? structure.status() : 0;
				case 16 -> structure.casings();
				case 17 -> structure.coils();
				case 18 -> legacyCredit ? 1 : 0;
                default -> 0;
            };
        }

        // Ignores writes, so the menu only displays values and cannot change machine state through
        // this view.
        @Override public void set(int index, int value) { }
        // Must stay one above the highest index handled in get.
        @Override public int getCount() { return 19; }
    };

    public QuantumInfuserBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.QUANTUM_INFUSER_ENTITY, pos, state);
		// Maps the block's TIER property: 2 gives INDUSTRIAL, 3 gives QUANTUM, and any other value
		// gives BASIC.
		this.core = new InfuserCore(switch (state.getValue(QuantumInfuserBlock.TIER)) {
			case 2 -> MachineTier.INDUSTRIAL;
			case 3 -> MachineTier.QUANTUM;
			default -> MachineTier.BASIC;
		});
    }


    public InfuserCore core() { return this.core; }

    public ContainerData menuData() { return this.menuData; }

	@Override public EnergyBuffer energy() { return this.core.energy(); }

	/**
	 * Returns 0 on the client, while dismantling or removed, when the chunk is unloaded, when
	 * another block entity now occupies this position, or when a QUANTUM infuser is unformed.
	 * Otherwise the request is capped by what remains of inputLimit this tick: with a limit of
	 * 100, 60 already received and a budget of 80, at most 40 is requested from
	 * EnergyTransfer.move.
	 */
	@Override public long receiveFrom(EnergyBuffer source, long budget) {
		if (budget < 0) throw new IllegalArgumentException("budget must be non-negative");
		if (this.level != null && this.level.isClientSide()) return 0L;
		if (this.dismantling || this.isRemoved()) return 0L;
		// && binds tighter than ||, so both halves are guarded by their own level != null test.
		if (this.level != null && !this.level.hasChunkAt(this.worldPosition)
				|| this.level != null && this.level.getBlockEntity(this.worldPosition) != this) return 0L;
		if (this.core.tier() == MachineTier.QUANTUM && !this.isStructureFormed()) return 0L;
		// Without a level, no per-tick tracking applies and each call may use the full inputLimit.
		final long remaining = this.level != null && this.lastReceiveTick == this.level.getGameTime()
				? this.core.inputLimit() - this.receivedThisTick : this.core.inputLimit();
		final long moved = EnergyTransfer.move(source, this.energy(), Math.min(budget, remaining));
		if (moved > 0L) {
			if (this.level != null) {
				final long currentTick = this.level.getGameTime();
				// The counter resets lazily on the first successful transfer of a new game tick.
				if (this.lastReceiveTick != currentTick) {
					this.lastReceiveTick = currentTick;
					this.receivedThisTick = 0L;
				}
				this.receivedThisTick += moved;
			}
			// setChanged also refreshes the comparator output when the energy ratio crosses a
			// step.
			this.setChanged();
		}
		return moved;
	}

	/** Advances infusion work on the server. */
	public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumInfuserBlockEntity entity) {
		// Structure migration and refresh run before the item link and processing, so the enabled
		// flag reflects the structure as it is this tick.
		if (level.isClientSide()) return;
		final boolean upgraded = entity.core.tier() == MachineTier.QUANTUM;
		if (upgraded) { entity.migrateStructure(); entity.refreshStructure(); }
		entity.itemLink.tick(entity);

		final int previousRecipe = entity.core.recipeId();
		final int previousProgress = entity.core.progress();
		// Tiers below QUANTUM are always enabled.
		final boolean enabled = !upgraded || entity.isStructureFormed();

		// A level-five speed upgrade processes a bounded burst per tick.
		final boolean bulk = entity.core.level(MachineUpgrade.SPEED) == 5;
		// Without the bulk upgrade exactly one operation runs; otherwise BulkWorkBudget.claim
		// decides how many may run at this position this tick.
		final int allowance = bulk ? BulkWorkBudget.claim(level, pos) : 1;
		for (int operation = 0; operation < allowance; operation++) {
			// Refill from the network between batches.
			if (operation > 0) entity.itemLink.refillBatch(entity);

			final ItemStack input = entity.items.get(INPUT);
			final ItemStack output = entity.items.get(OUTPUT);
			final RegisteredProcessing.Operation recipe = entity.recipe(input);
			if (enabled && recipe != null) entity.processing.begin(recipe, entity.core);
			// When disabled or without a recipe, the core is ticked with recipe id 0 and no output
			// room; its return value says whether a cycle finished this call.
			final boolean completed = entity.core.tick(enabled && recipe != null ? recipe.id() : 0,
					enabled && entity.outputHasRoom(recipe));

			// Advance the render animation while working.
			if (entity.core.isWorking()) entity.animationTicks++;

			// An unfinished cycle ends the burst, so progress never moves past one partial cycle
			// per tick.
			if (!completed) break;

			// Commit only after the cycle completes.
			final ItemStack result = recipe.result();
			// outputHasRoom was checked before the tick, so growing the output by the result count
			// stays within the stack limit.
			input.shrink(1);
			if (output.isEmpty()) entity.items.set(OUTPUT, result);
			else output.grow(result.getCount());

			// Stop when more batches are unavailable or local and network stocks are both exhausted.
			if (!bulk || entity.items.get(INPUT).isEmpty() && !entity.itemLink.enabled()) break;
		}

		// Persist processing and update the block state only when it changes.
		if (entity.core.isWorking() || previousRecipe != entity.core.recipeId()
				|| previousProgress != entity.core.progress()) {
			// Marks the entity dirty while it is working or when recipe or progress changed, so
			// idle ticks do not force a save.
			entity.setChanged();
		}
		final BlockState current = entity.getBlockState();
		// The block state mirrors the working flag and the three upgrade ids, and is written only
		// when something differs.
		final BlockState next = current
				.setValue(QuantumInfuserBlock.ACTIVE, entity.core.isWorking())
				.setValue(QuantumInfuserBlock.MODULE, entity.core.upgrade(0).id())
				.setValue(QuantumInfuserBlock.EXTRA_MODULE, entity.core.upgrade(1).id())
				.setValue(QuantumInfuserBlock.THIRD_MODULE, entity.core.upgrade(2).id());
		if (!current.equals(next)) level.setBlock(pos, next, Block.UPDATE_CLIENTS);
		// For QUANTUM infusers, clients are re-synced on a state change and whenever the animation
		// counter lands on a multiple of 20 while working, which re-anchors the client's
		// interpolation.
		if (upgraded && (!current.equals(next)
				|| entity.core.isWorking() && entity.animationTicks % 20L == 0L)) entity.syncRender();
	}

	/** Resolves a standard recipe or a registered custom infusion. */
	private RegisteredProcessing.Operation recipe(ItemStack input) {
		// A standard recipe takes precedence; only when none matches is the registered custom
		// infusion looked up under the REGISTERED_INFUSION id.
		final InfusionRecipe standard = InfusionRecipe.find(input);
		if (standard == null) return this.processing.find(this.level, input, InfuserCore.REGISTERED_INFUSION);
		return new RegisteredProcessing.Operation(standard.id(), standard.result());
	}

	/** Returns whether the input has a recipe this core can process. */
	public boolean selectableInput(ItemStack input) {
		final RegisteredProcessing.Operation match = this.recipe(input);
		// A recipe can exist for the input yet still be rejected, because canProcess filters by
		// what this core can run.
		return match != null && this.core.canProcess(match.id());
	}

	private boolean outputHasRoom(RegisteredProcessing.Operation recipe) {
		if (recipe == null) return false;
		final ItemStack output = this.items.get(OUTPUT);
		final ItemStack result = recipe.result();
		// There is room when the output is empty, or when it holds the same item with the same
		// components and the sum fits: with a limit of 64 and a result of 2, a count of 62 passes
		// and 63 fails.
		return output.isEmpty() || ItemStack.isSameItemSameComponents(output, result)
				&& output.getCount() <= this.getMaxStackSize(output) - result.getCount();
	}

	/** Reports why infusion lacks energy, slots, or a valid compatible recipe. */
	public int processingStatus() {
		if (this.core.tier() == MachineTier.QUANTUM && !this.isStructureFormed()) {
			return switch (this.structure.status()) {
				case AdvancedInfuserStructure.BLOCKED -> 6;
				case AdvancedInfuserStructure.UNLOADED -> 7;
				case AdvancedInfuserStructure.OWNED -> 8;
				// Any other unformed status, including MISSING, reports 5.
				default -> 5;
			};
		}
		if (this.core.isWorking()) return 1;
		final RegisteredProcessing.Operation recipe = this.recipe(this.items.get(INPUT));
		if (recipe == null) return 2;
		if (!this.core.canProcess(recipe.id())) return 9;
		if (!this.outputHasRoom(recipe)) return 3;
		// If the core is already on this recipe with matching processing data, its live per-tick
		// cost is used; otherwise the configured cost for that recipe id is used.
		final long cost = this.core.recipeId() == recipe.id() && this.processing.matches(recipe)
				? this.core.energyPerTick() : this.core.configuredCost(recipe.id());
		return this.energy().stored() < cost ? 4 : 0;
	}

    /**
     * The exposed size grows with the tier's upgrade slot count, so slots beyond it are
     * unreachable through this container.
     */
    @Override public int getContainerSize() { return CONTAINER_SIZE + this.core.tier().upgradeSlots(); }
    @Override public boolean isEmpty() { return this.items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) {
		// Out-of-range slots return EMPTY instead of throwing.
		return slot < 0 || slot >= this.getContainerSize() ? ItemStack.EMPTY : this.items.get(slot);
	}

    @Override public ItemStack removeItem(int slot, int count) {
		if (slot < 0 || slot >= this.getContainerSize() || slot >= CONTAINER_SIZE && !this.canRemoveUpgrade(slot))
			return ItemStack.EMPTY;
		final ItemStack removed = ContainerHelper.removeItem(this.items, slot, count);
		if (!removed.isEmpty()) {
			// The core upgrade is resynced from whatever stack is left in the slot, which is NONE
			// once the slot is emptied.
			if (slot >= CONTAINER_SIZE) this.core.changeUpgrade(slot - CONTAINER_SIZE,
					MachineUpgrades.fromStack(this.items.get(slot)));
			this.setChanged();
		}
		return removed;
	}

    @Override public ItemStack removeItemNoUpdate(int slot) {
		if (slot < 0 || slot >= this.getContainerSize() || slot >= CONTAINER_SIZE && !this.canRemoveUpgrade(slot))
			return ItemStack.EMPTY;
		// Unlike removeItem, this always resets the core upgrade to NONE when an upgrade stack was
		// taken.
		final ItemStack removed = ContainerHelper.takeItem(this.items, slot);
		if (slot >= CONTAINER_SIZE && !removed.isEmpty()) {
			this.core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrade.NONE);
			this.setChanged();
		}
		return removed;
	}

    @Override public void setItem(int slot, ItemStack stack) {
		if (slot < 0 || slot >= this.getContainerSize()) return;
		if (slot >= CONTAINER_SIZE) {
			// A non-empty upgrade must pass canInstallUpgrade and the core must accept the change;
			// if either fails the slot keeps its old stack. Since the core is updated first, the
			// slot and the core stay in step.
			if (!stack.isEmpty() && !this.canInstallUpgrade(slot, stack)
					|| !this.core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrades.fromStack(stack))) return;
			// The caller's stack is trimmed in place to one, because each upgrade slot holds a
			// single item.
			if (!stack.isEmpty()) stack.setCount(1);
		} else stack.setCount(Math.min(stack.getCount(), this.getMaxStackSize(stack)));
		this.items.set(slot, stack);
		this.setChanged();
	}

    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
		// The input accepts any item with a resolvable recipe, the output accepts nothing, and
		// upgrade slots follow canInstallUpgrade.
		return slot == INPUT && this.recipe(stack) != null || slot >= CONTAINER_SIZE && this.canInstallUpgrade(slot, stack);
	}


    @Override public void clearContent() {
		if (!this.isEmpty()) {
			this.items.clear();
			// Keeps stored energy and the recipe id, but zeroes progress, restores a cycle of 200
			// ticks at cost 32 and removes all three upgrades, matching the emptied slots.
			this.core.restoreState(this.energy().stored(), 0, this.core.recipeId(), 200,
					32, MachineUpgrade.NONE, MachineUpgrade.NONE, MachineUpgrade.NONE);
			this.setChanged();
		}
	}

    @Override public boolean stillValid(Player player) {
        return this.level != null && !this.isRemoved()
                && this.getBlockState().is(RenroVel.QUANTUM_INFUSER)
                && Container.stillValidBlockEntity(this, player);
    }

    @Override public Component getDisplayName() {
        // The tier also selects the translation key, so each tier shows its own name.
        final String suffix = switch (this.core.tier()) {
			case BASIC -> "quantum_infuser";
			case INDUSTRIAL -> "industrial_infuser";
			case QUANTUM -> "advanced_infuser";
		};
		return Component.translatable("block.renrovel." + suffix);
	}

    @Override public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new QuantumInfuserMenu(containerId, inventory, this, this.menuData);
    }

    /**
     * The cycle fields are written so that a later load takes the full restore path in
     * loadAdditional.
     */
    @Override protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
		this.itemLink.save(output);
        output.putLong("energy", this.energy().stored());
        output.putInt("progress", this.core.progress());
        output.putInt("recipe", this.core.recipeId());
		this.processing.save(output, this.core.recipeId() == InfuserCore.REGISTERED_INFUSION);
		output.putInt("cycle_total", this.core.cycleTotal());
		output.putInt("cycle_ticks", this.core.cycleTicks());
		output.putInt("cycle_cost", this.core.cycleCost());
		// Saved as 1 once migrated, which loadAdditional reads as a completed migration.
		output.putInt("structure_revision", this.structureMigrated ? 1 : 0);
		output.putBoolean("legacy_credit", this.legacyCredit);
		output.putLong("animation_ticks", this.animationTicks);
        ContainerHelper.saveAllItems(output, this.items);
    }


    @Override protected void loadAdditional(ValueInput input) {
        // Tags from getUpdateTag set render_only, so only render fields are applied, and the
        // interpolation anchor is reset to the current game time.
        if (input.getBooleanOr("render_only", false)) {
            this.formed = input.getBooleanOr("formed", false);
			this.animationTicks = input.getLongOr("animation_ticks", 0L);
			this.clientAnimationTick = this.level == null ? 0L : this.level.getGameTime();
            return;
        }
        super.loadAdditional(input);
		this.itemLink.load(input);
		this.processing.load(input);
        // Cleared first so that slots missing from the save end up empty.
        this.items.clear();
        ContainerHelper.loadAllItems(input, this.items);
		for (final ItemStack stack : this.items) stack.setCount(Math.min(stack.getCount(), this.getMaxStackSize(stack)));
		// Drop invalid, excess and duplicate upgrade stacks.
		for (int i = CONTAINER_SIZE; i < 5; i++) {
			if (i >= this.getContainerSize() || MachineUpgrades.fromStack(this.items.get(i)) == MachineUpgrade.NONE)
				this.items.set(i, ItemStack.EMPTY);
			for (int j = CONTAINER_SIZE; j < i; j++)
				if (!this.items.get(i).isEmpty() && MachineUpgrades.fromStack(this.items.get(i)).is(MachineUpgrades.fromStack(this.items.get(j))))
					this.items.set(i, ItemStack.EMPTY);
			this.items.get(i).setCount(Math.min(1, this.items.get(i).getCount()));
		}
		// Saves without cycle_ticks read -1 and use the short restore; otherwise the full restore
		// takes its upgrades from the slots sanitized above.
		if (input.getIntOr("cycle_ticks", -1) < 0)
			this.core.restoreState(input.getLongOr("energy", 0L), input.getIntOr("progress", 0), input.getIntOr("recipe", 1));
		else this.core.restoreState(input.getLongOr("energy", 0L), input.getIntOr("progress", 0), input.getIntOr("recipe", 1),
				input.getIntOr("cycle_ticks", 200), input.getIntOr("cycle_cost", 32),
				MachineUpgrades.fromStack(this.items.get(CONTAINER_SIZE)), MachineUpgrades.fromStack(this.items.get(CONTAINER_SIZE + 1)),
				MachineUpgrades.fromStack(this.items.get(CONTAINER_SIZE + 2)), input.getIntOr("cycle_total", -1));
		// Intake tracking restarts after a load, so the first transfer counts as a new tick.
		this.lastReceiveTick = Long.MIN_VALUE;
		this.receivedThisTick = 0L;
		// Only a QUANTUM infuser saved without a positive structure_revision is left to migrate.
		this.structureMigrated = this.core.tier() != MachineTier.QUANTUM
				|| input.getIntOr("structure_revision", 0) > 0;
		this.legacyCredit = input.getBooleanOr("legacy_credit", false);
		this.animationTicks = Math.max(0L, input.getLongOr("animation_ticks", 0L));
		// The structure must be re-inspected before work resumes, so the formed latch starts
		// false.
		this.structureDirty = true;
		this.formed = false;
	}


	@Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
		if (this.level != null && !this.level.isClientSide()) {
			// Does nothing if removal is already under way or a different block entity has
			// replaced this one at the position.
			if (this.dismantling
					|| this.level.getBlockEntity(pos) != null && this.level.getBlockEntity(pos) != this) return;
			// Migration runs first so that any owed materials are credited and then dropped below.
			if (this.core.tier() == MachineTier.QUANTUM && !this.structureMigrated) this.migrateStructure();
			// Set before the drops, which makes receiveFrom and setChanged ignore this entity from
			// here on.
			this.dismantling = true;
			// Drop every stored stack once.
			for (int slot = 0; slot < this.items.size(); slot++) {
				// Each slot is emptied as it is dropped, so a repeated call drops nothing twice.
				final ItemStack stack = this.items.set(slot, ItemStack.EMPTY);
				if (!stack.isEmpty()) Containers.dropItemStack(this.level,
						pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack);
			}
			AdvancedInfuserStructure.unbind(this);
			if (this.legacyCredit) {
				this.legacyCredit = false;
				Containers.dropItemStack(this.level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
						new ItemStack(RenroVel.INFUSION_CASING.asItem(), InfuserMultiblockLayout.CASINGS));
				Containers.dropItemStack(this.level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
						new ItemStack(RenroVel.INFUSION_COIL.asItem(), InfuserMultiblockLayout.COILS));
			}
			// Energy and progress are zeroed after everything has been dropped.
			this.core.restoreState(0L, 0);
		}
		super.preRemoveSideEffects(pos, oldState);
	}

	public boolean isDismantling() { return this.dismantling; }

	@Override public void setChanged() {
		super.setChanged();
		// Comparator work is skipped before core and level are set, on the client, and during
		// dismantling.
		if (this.core == null || this.level == null || this.level.isClientSide()
				|| this.dismantling) return;
		final int signal = this.comparatorSignal();
		if (signal != this.lastComparatorSignal) {
			this.lastComparatorSignal = signal;
			this.level.updateNeighbourForOutputSignal(this.worldPosition, this.getBlockState().getBlock());
		}
	}

	/** Maps the stored energy ratio to a redstone comparator value. */
	public int comparatorSignal() {
		// Truncating ratio scaled to 0 to 15: 500 stored of 1000 gives 7500 / 1000 = 7.
		return (int) (this.energy().stored() * 15L / this.energy().capacity());
	}

	public boolean canRemoveUpgrade(int slot) {
		// Passing NONE asks the core whether the slot may be emptied.
		return this.core.canChangeUpgrade(slot - CONTAINER_SIZE, MachineUpgrade.NONE);
	}

	public boolean canInstallUpgrade(int slot, ItemStack stack) {
		final MachineUpgrade upgrade = MachineUpgrades.fromStack(stack);
		return upgrade != MachineUpgrade.NONE && this.core.canChangeUpgrade(slot - CONTAINER_SIZE, upgrade);
	}

	public int moduleMask() {
		int mask = 0;
		// Bit 1 marks efficiency, 2 speed and 4 capacity, so speed plus capacity upgrades give a
		// mask of 6.
		for (int i = 0; i < this.core.tier().upgradeSlots(); i++) mask |= switch (this.core.upgrade(i).family()) {
			case EFFICIENCY -> 1;
			case SPEED -> 2;
			case CAPACITY -> 4;
			default -> 0;
		};
		return mask;
	}


    @Override public int[] getSlotsForFace(Direction side) {
		// Every face exposes only the two processing slots, so automation cannot reach the upgrade
		// slots.
		return new int[] { INPUT, OUTPUT };
	}
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
		return slot == INPUT && this.recipe(stack) != null;
	}

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == OUTPUT; }

	/** Promotes this infuser to the next tier. */
	public boolean promote(Player player, MachineTier next) {
		// Requires a server level, a player allowed to build and still in range, and a target
		// exactly one tier above the current one.
		if (this.level == null || this.level.isClientSide() || !player.getAbilities().mayBuild
				|| !this.stillValid(player) || next.number() != this.core.tier().number() + 1) return false;
		if (next == MachineTier.QUANTUM
				&& !AdvancedInfuserStructure.canConvert(this.level, this.worldPosition, this.getBlockState(), player))
			return false;
		final BlockState old = this.getBlockState();
		final BlockState state = old.setValue(QuantumInfuserBlock.TIER, next.number());
		// The block state is changed first; if that fails, the core keeps its tier and nothing
		// else changes.
		if (!this.level.setBlock(this.worldPosition, state, Block.UPDATE_CLIENTS)) return false;
		if (!this.core.promote(next)) throw new IllegalStateException("Validated infusion promotion failed");

		// Close menus still bound to the previous tier.
		for (final Player p : this.level.players())
			if (p instanceof ServerPlayer viewer && viewer.containerMenu instanceof QuantumInfuserMenu menu
					&& menu.references(this)) viewer.closeContainer();
		this.setChanged();
		this.level.updateNeighborsAt(this.worldPosition, state.getBlock(), null);
		return true;
	}

	/** Whether the advanced structure is formed and its chunks are loaded. */
	public boolean isStructureFormed() {
		// All conditions are re-evaluated on each call, so unloaded structure chunks make this
		// false without clearing the latch.
		return this.core.tier() == MachineTier.QUANTUM && this.formed && !this.structureDirty
				&& this.level != null && AdvancedInfuserStructure.chunksLoaded(
						this.level, this.worldPosition, this.getBlockState().getValue(QuantumInfuserBlock.FACING));
	}

	/** Clears the assembly latch when a structural neighbour or its support changes. */
	public void invalidateStructure() {
		if (this.validating) return;
		this.structureDirty = true;
		if (this.formed) {
			this.formed = false;
			// Ticks the core with no recipe and no output room, the same call serverTick makes
			// while disabled, and pushes the unformed state to clients.
			this.core.tick(0, false);
			this.syncRender();
		}
	}

	/** Re-inspects the structure when dirty or every ten ticks. */
	public void refreshStructure() {
		if (this.level == null || this.level.isClientSide() || this.validating
				|| this.core.tier() != MachineTier.QUANTUM) return;
		// With a clean structure, re-inspection waits until nextStructureCheck, which is set ten
		// ticks after the last inspection.
		if (!this.structureDirty && this.level.getGameTime() < this.nextStructureCheck) return;
		this.validating = true;
		final boolean previous = this.formed;
		// The finally block clears the latch even if inspection throws, so later refreshes are not
		// blocked.
		try {
			this.structure = AdvancedInfuserStructure.inspect(this.level, this.worldPosition, this.getBlockState());
			this.formed = this.structure.status() == AdvancedInfuserStructure.READY;
			if (this.formed) AdvancedInfuserStructure.bind(this);
			this.structureDirty = false;
			this.nextStructureCheck = this.level.getGameTime() + 10L;
		} finally {
			this.validating = false;
		}
		// Clients are synced only when the formed state flips.
		if (previous != this.formed) this.syncRender();
	}

	/** Removes the legacy top block and credits the structure materials. */
	private void migrateStructure() {
		if (this.structureMigrated) return;
		// Both flags are set before the world is touched, so a repeated call returns at once.
		this.structureMigrated = true;
		this.legacyCredit = true;
		final BlockPos above = this.worldPosition.above();
		// The legacy top block is removed only if its chunk is loaded and it is still there.
		if (this.level.hasChunkAt(above) && this.level.getBlockState(above).is(RenroVel.LEGACY_INFUSER_TOP))
			this.level.setBlock(above, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		this.setChanged();
	}

	public void open(Player p) {
		// Migrate on open as well, in case no server tick has run yet.
		if (this.core.tier() == MachineTier.QUANTUM && !this.structureMigrated && !this.level.isClientSide())
			this.migrateStructure();
		// Pays the credit once: Inventory.add shrinks each stack by what fits, and any remainder
		// is dropped at the player.
		if (this.legacyCredit && !this.level.isClientSide()) {
			this.legacyCredit = false;
			this.setChanged();
			for (final ItemStack stack : new ItemStack[] { new ItemStack(RenroVel.INFUSION_CASING.asItem(), InfuserMultiblockLayout.CASINGS),
					new ItemStack(RenroVel.INFUSION_COIL.asItem(), InfuserMultiblockLayout.COILS) }) {
				p.getInventory().add(stack);
				if (!stack.isEmpty()) Containers.dropItemStack(this.level, p.getX(), p.getY(), p.getZ(), stack);
			}
			p.sendOverlayMessage(Component.translatable("message.renrovel.infuser_migrated"));
		}
		p.openMenu(this);
	}

	/** Monotonic synchronized animation phase. */
	public long animationTicks() { return this.animationTicks; }

	/** Animation phase interpolated on the client from the last synchronized value. */
	public double clientAnimation(float partial) {
		// Adds the ticks elapsed since the last sync plus the partial tick only while formed and
		// ACTIVE: 40 synced at game time 1000, now 1003 with partial 0.5, gives 43.5.
		return this.animationTicks + (this.formed && this.getBlockState().getValue(QuantumInfuserBlock.ACTIVE)
				&& this.level != null ? Math.max(0L, this.level.getGameTime() - this.clientAnimationTick)
						+ partial : 0.0F);
	}

	/** Whether the last synchronized state reported a formed structure. */
	public boolean clientFormed() { return this.formed; }

	@Override public void setLevel(Level level) {
		super.setLevel(level);
		// Anchors interpolation to the level's current time when the entity is attached.
		this.clientAnimationTick = level.getGameTime();
	}

	private void syncRender() {
		if (this.level != null && !this.level.isClientSide())
			this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
	}

	@Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		// Carries only render fields, marked render_only so that loadAdditional takes its short
		// path.
		final CompoundTag tag = new CompoundTag();
		tag.putBoolean("render_only", true);
		tag.putBoolean("formed", this.isStructureFormed());
		tag.putLong("animation_ticks", this.animationTicks);
		return tag;
	}

	@Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
		// The packet carries the tag from getUpdateTag.
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
