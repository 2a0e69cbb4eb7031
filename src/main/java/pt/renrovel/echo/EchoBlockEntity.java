/*
 * Runs a multiblock machine that turns matter from slot 0 and a mob sample (slots 1, 12, 13, 14)
 * into rolled loot for output slots 2–10, paid for with stored energy. Each server tick,
 * serverTick re-inspects the structure when it is dirty or due, advances commissioning, ticks the
 * item link, then calls work one or more times. work picks a sample round-robin, checks matter,
 * space and energy, rolls loot and reserves matter up front, then lets the core count progress
 * until finish commits the loot. The fields batch, reserved, loot and the core's cycle must stay
 * consistent; loadAdditional checks them together. Clients receive only a render-only update tag
 * and a 30-value menu data view.
 */
package pt.renrovel.echo;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.energy.EchoCore;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.FarmOutput;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.SampleExpansion;
import pt.renrovel.machine.StructureCheck;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.machine.VirtualLoot;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkSettingsMenu;
import pt.renrovel.network.RenroVelReceiver;

public final class EchoBlockEntity extends BlockEntity
	implements MenuProvider, WorldlyContainer, RenroVelReceiver, LinkedMachine {
	/**
	 * Sequential status codes, shown through status() and menu index 4; work and finish overwrite
	 * status on every worked tick.
	 */
	public static final int IDLE = 0, WORKING = 1, NO_SAMPLE = 2, NO_MATTER = 3, NO_ENERGY = 4, OUTPUT_FULL = 5,
		STRUCTURE = 6, UNLOADED = 7, DISABLED = 8, ASSEMBLY = 9, LOOT_ERROR = 10;

	/**
	 * Must stay contiguous and ascending, because canTakeItemThroughFace only checks against the
	 * first and last entries.
	 */
	private static final int[] OUTPUTS = {2, 3, 4, 5, 6, 7, 8, 9, 10};

	/**
	 * Slot 0 holds matter, slots 1, 12, 13 and 14 hold samples, 2–10 are outputs, 11 holds the
	 * module and 15 holds the expansion.
	 */
	private final NonNullList<ItemStack> items = NonNullList.withSize(16, ItemStack.EMPTY);
	private final FarmOutput output = new FarmOutput(items, OUTPUTS);
	private final EchoCore core = new EchoCore();
	private final MachineItemLink link = new MachineItemLink();

	/**
	 * The array index is the sample channel, and channel i is usable only while i <
	 * sampleCapacity(), so slot 1 is the only one open with no expansion.
	 */
	public static final int[] SAMPLES = {1, 12, 13, 14};
	/**
	 * Round-robin start for selectSample; finish moves it to the channel after the one just
	 * completed.
	 */
	private int sampleCursor;
	private int batchSlot;
	/**
	 * Expansion tier at batch start, saved so loadAdditional can recheck the reserved matter count
	 * against the tier it was charged at.
	 */
	private int batchExpansion;
	// Per-sample cooldown in ticks after a failed loot roll
	private final int[] sampleRetry = new int[SAMPLES.length];
	/**
	 * Matter taken from slot 0 when a batch starts. While it is non-empty, sample slots are
	 * locked; cancelBatch returns it and removal drops it.
	 */
	private ItemStack reserved = ItemStack.EMPTY;
	private EchoTarget batch;
	private List<ItemStack> loot = List.of();

	/**
	 * dirty forces a structure inspection on the next tick. charging is true only on ticks where
	 * assembly advanced. removing makes live() false and stops preRemoveSideEffects from running
	 * twice.
	 */
	private boolean dirty = true, valid, commissioning, charging, enabled = true, removing;
	private int assembly, status, clientModule, lastYield, completed;
	private EntityType<?> clientType;
	/**
	 * Game time of finish's last inspection, so a second finish in the same tick can reuse it.
	 */
	private long finishChecked = Long.MIN_VALUE;
	/**
	 * lastTick stops a second tick in the same game time. lastReceive and received enforce the
	 * per-tick input cap. clock counts worked ticks for rendering. clientAt is the client time of
	 * the last update.
	 */
	private long checked = Long.MIN_VALUE, lastTick = Long.MIN_VALUE,
		lastReceive = Long.MIN_VALUE, received, clock, clientAt;
	/**
	 * Computed once from the position and passed to StructureCheck.due with the time of the last
	 * check.
	 */
	private final int inspectionPhase;

	/**
	 * Placeholder until the first tick inspects the structure, which happens because dirty starts
	 * true.
	 */
	private EchoStructure.Inspection inspection = new EchoStructure.Inspection(
		EchoStructure.Status.MISSING, null, 0);

	public EchoBlockEntity(BlockPos pos, BlockState state) {
		super(EchoBlocks.ENTITY, pos, state);
		inspectionPhase = StructureCheck.phase(pos);
	}

	public Direction facing() {
		return getBlockState().getValue(AssemblerBlock.FACING);
	}

	public EchoCore core() {
		return core;
	}

	@Override
	public EnergyBuffer energy() {
		return core.energy();
	}

	@Override
	public MachineItemLink itemLink() {
		return link;
	}

	@Override
	public int[] linkOutputs() {
		return OUTPUTS.clone();
	}

	/**
	 * Server side only, and only while this object is still the block entity at its position.
	 * startAssembly, toggle, cancelBatch, receiveFrom, the tick and sync all require it.
	 */
	public boolean live() {
		return !removing && !isRemoved() && level instanceof ServerLevel
			&& level.getBlockEntity(worldPosition) == this;
	}

	public boolean enabled() {
		return enabled;
	}

	public int status() {
		return status;
	}

	public int assembly() {
		return assembly;
	}

	public int completed() {
		return completed;
	}

	public int lastYield() {
		return lastYield;
	}

	public int expansion() {
		return SampleExpansion.tier(items.get(15));
	}

	/**
	 * Each expansion tier opens one more sample channel; for example, tier 2 opens channels 0–2,
	 * which are slots 1, 12 and 13.
	 */
	public int sampleCapacity() {
		return 1 + expansion();
	}

	/**
	 * Returns a channel index, not a slot, or -1. When ready is true, channels on retry cooldown
	 * are skipped. Example: cursor 2 with capacity 2 tests channels 2 and 3 (skipped as locked),
	 * then 0, then 1.
	 */
	private int selectSample(boolean ready) {
		for (int i = 0; i < SAMPLES.length; i++) {
			int channel = (sampleCursor + i) % SAMPLES.length;
			if (channel < sampleCapacity() && (!ready || sampleRetry[channel] == 0)
				&& EchoTarget.sampleType(items.get(SAMPLES[channel])) != null) return channel;
		}
		return -1;
	}

	/**
	 * Prefers the running batch's channel, then a ready sample, then one still cooling down. Menu
	 * index 8 adds 1, so 0 means no sample.
	 */
	private int displayedSample() {
		if (batch != null) return batchSlot;
		int next = selectSample(true);
		return next >= 0 ? next : selectSample(false);
	}

	public EchoTarget profile() {
		int next = displayedSample();
		return batch != null ? batch
			: next < 0 ? null : EchoTarget.of(EchoTarget.sampleType(items.get(SAMPLES[next])));
	}

	/**
	 * Returns the largest matter cost among unlocked samples that are not cooling down, and never
	 * less than 1.
	 */
	public int minimumMatter() {
		int needed = 1;
		for (int i = 0; i < sampleCapacity(); i++) {
			var profile = EchoTarget.of(EchoTarget.sampleType(items.get(SAMPLES[i])));
			if (profile != null && sampleRetry[i] == 0)
				needed = Math.max(needed, SampleExpansion.cost(profile.matter(), expansion()));
		}
		return needed;
	}

	/**
	 * The stack must be empty or have a tier. With tier t, channels t+1 to 3 must be empty; for
	 * example, tier 1 requires slots 13 and 14 to be empty.
	 */
	public boolean canChangeExpansion(ItemStack stack) {
		int tier = SampleExpansion.tier(stack);
		if (!stack.isEmpty() && tier == 0) return false;
		for (int i = tier + 1; i < 4; i++)
			if (!items.get(SAMPLES[i]).isEmpty()) return false;
		return true;
	}

	/**
	 * Example: slot 12 maps to channel 2; any slot that is not a sample slot gives -1.
	 */
	public static int sampleChannel(int index) {
		for (int i = 0; i < 4; i++)
			if (SAMPLES[i] == index) return i;
		return -1;
	}

	private boolean acceptsSample(int index, ItemStack stack) {
		int channel = sampleChannel(index);
		return channel >= 0 && channel < sampleCapacity() && reserved.isEmpty()
			&& uniqueSample(this, index, stack);
	}

	/**
	 * Static so it can check any Container. It rejects stacks with no sample type and any type
	 * already present in another sample slot, so each type sits in at most one slot.
	 */
	static boolean uniqueSample(Container inventory, int index, ItemStack stack) {
		var type = EchoTarget.sampleType(stack);
		if (type == null) return false;
		for (int slot : SAMPLES)
			if (slot != index && EchoTarget.sampleType(inventory.getItem(slot)) == type) return false;
		return true;
	}

	/**
	 * ItemStack.copy keeps callers from changing the reserved stack.
	 */
	public ItemStack reserved() {
		return reserved.copy();
	}

	public List<ItemStack> pendingLoot() {
		return loot.stream().map(ItemStack::copy).toList();
	}

	public boolean validStructure() {
		return valid && !dirty;
	}

	/**
	 * Being formed also requires assembly to have reached ASSEMBLY_TICKS; work refuses to run
	 * before then.
	 */
	public boolean formed() {
		return validStructure() && assembly == EchoLayout.ASSEMBLY_TICKS;
	}

	public EchoStructure.Inspection inspection() {
		return inspection;
	}

	/**
	 * The next serverTick re-inspects the structure; the client is updated at once.
	 */
	public void invalidateStructure() {
		dirty = true;
		sync();
	}

	/**
	 * Only sets the request. serverTick drains ASSEMBLY_COST per tick and advances assembly, so
	 * this checks for one tick's cost.
	 */
	public boolean startAssembly() {
		if (!live() || !validStructure() || assembly == EchoLayout.ASSEMBLY_TICKS
			|| energy().stored() < EchoLayout.ASSEMBLY_COST) return false;
		commissioning = true;
		setChanged();
		sync();
		return true;
	}

	public boolean toggle() {
		if (!live()) return false;
		enabled = !enabled;
		setChanged();
		sync();
		return true;
	}

	/**
	 * Works on a copy, so either all of the reserved matter fits back into slot 0 and the outputs
	 * or nothing changes. It first tops up matching stacks, then uses the first empty slot. On
	 * success it also turns the machine off, so work stays DISABLED until toggle.
	 */
	public boolean cancelBatch() {
		if (!live() || reserved.isEmpty()) return false;
		var next = copyItems();
		var rest = reserved.copy();
		// Input slot followed by the output slots
		int[] places = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10};
		for (int i : places) {
			var existing = next.get(i);
			if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, rest)) {
				int n = Math.min(rest.getCount(), existing.getMaxStackSize() - existing.getCount());
				existing.grow(n); rest.shrink(n);
			}
		}
		for (int i : places)
			if (!rest.isEmpty() && next.get(i).isEmpty()) {
				next.set(i, rest); rest = ItemStack.EMPTY;
			}
		if (!rest.isEmpty()) return false;
		for (int i : places) items.set(i, next.get(i));
		reserved = ItemStack.EMPTY; batch = null; loot = List.of();
		core.complete(); enabled = false; status = DISABLED;
		setChanged(); sync();
		return true;
	}

	/**
	 * Caps the total accepted across all sources per game tick at core.inputLimit(). Example:
	 * limit 1000 with 600 already taken this tick and a budget of 800 moves at most 400.
	 */
	@Override
	public long receiveFrom(EnergyBuffer source, long budget) {
		if (!live() || budget < 0) return 0;
		long now = level.getGameTime();
		// received resets at the first call in each new game tick.
		if (lastReceive != now) { lastReceive = now; received = 0; }
		long moved = EnergyTransfer.move(source, energy(),
			Math.min(budget, core.inputLimit() - received));
		received += moved;
		if (moved > 0) level.blockEntityChanged(worldPosition);
		return moved;
	}

	private NonNullList<ItemStack> copyItems() {
		var next = NonNullList.<ItemStack>withSize(16, ItemStack.EMPTY);
		for (int i = 0; i < 16; i++) next.set(i, items.get(i).copy());
		return next;
	}

	/**
	 * Reuses this tick's inspection unless dirty, because work can reach finish more than once per
	 * tick. A broken structure or full outputs keep the batch ready for a later retry. Only
	 * success commits the loot and clears the batch.
	 */
	private boolean finish() {
		var check = finishChecked == level.getGameTime() && !dirty
			? inspection : EchoStructure.inspect(this);
		finishChecked = level.getGameTime(); inspection = check;
		if (!check.complete()) {
			inspection = check; valid = false; dirty = true;
			status = check.status() == EchoStructure.Status.UNLOADED ? UNLOADED : STRUCTURE;
			return false;
		}
		if (!output.canFit(loot)) { status = OUTPUT_FULL; return false; }
		output.commit(); sampleCursor = (batchSlot + 1) % SAMPLES.length;
		lastYield = loot.stream().mapToInt(ItemStack::getCount).sum();
		// The count saturates: at Integer.MAX_VALUE it stays there instead of overflowing.
		completed = Math.min(Integer.MAX_VALUE - 1, completed) + 1; reserved = ItemStack.EMPTY;
		batch = null; loot = List.of(); core.complete(); status = IDLE; setChanged(); return true;
	}

	/**
	 * Returns true when a tick of progress or a completion happened. serverTick uses this to set
	 * the ACTIVE state and to decide whether to run another cycle.
	 */
	private boolean work() {
		if (!formed()) {
			status = inspection.status() == EchoStructure.Status.UNLOADED ? UNLOADED
				: validStructure() ? ASSEMBLY : STRUCTURE;
			return false;
		}
		if (!enabled || level.hasNeighborSignal(worldPosition)) { status = DISABLED; return false; }
		if (batch == null) {
			// This happens when loadAdditional drops a saved batch but keeps its reserved matter;
			// only cancelBatch clears it.
			if (!reserved.isEmpty()) { status = LOOT_ERROR; return false; }
			int selected = selectSample(true);
			if (selected < 0) {
				// Samples that exist but are all cooling down report LOOT_ERROR rather than
				// NO_SAMPLE.
				status = selectSample(false) < 0 ? NO_SAMPLE : LOOT_ERROR; return false;
			}
			var target = EchoTarget.of(EchoTarget.sampleType(items.get(SAMPLES[selected])));
			if (!EchoProfile.feed(items.get(0))
				|| items.get(0).getCount() < SampleExpansion.cost(target.matter(), expansion())) {
				status = NO_MATTER; return false;
			}
			// A coarse check that one output is not full; the exact fit of the rolled loot is
			// checked later with output.canFit.
			boolean space = false;
			for (int i : OUTPUTS) {
				if (items.get(i).isEmpty() || items.get(i).getCount() < items.get(i).getMaxStackSize()) {
					space = true; break;
				}
			}
			if (!space) { status = OUTPUT_FULL; return false; }
			// Only one tick's share is required to start. Example: configured cost 2000 over 100
			// ticks needs 20 stored, using integer division.
			if (energy().stored() < core.configuredCost(SampleExpansion.cost(target.energy(), expansion()))
				/ core.configuredTicks(target.ticks())) { status = NO_ENERGY; return false; }
			var rolled = EchoLoot.roll((ServerLevel) level,
				worldPosition.relative(facing().getOpposite(), 3), target);
			if (rolled.isEmpty()) {
				// An empty roll puts this channel on a 100-tick cooldown, so the following ticks
				// try the other samples.
				status = LOOT_ERROR; sampleRetry[selected] = 100; return false;
			}
			int tier = expansion();
			// core.begin runs before matter is removed, so a refused start consumes nothing.
			if (!core.begin(SampleExpansion.cost(target.energy(), tier), target.ticks())) return false;
			loot = rolled.get();
			reserved = ContainerHelper.removeItem(items, 0,
				SampleExpansion.cost(target.matter(), tier));
			batch = target; batchSlot = selected; batchExpansion = tier; setChanged();
		}
		// A batch left ready by an earlier tick, such as one blocked by full outputs, goes
		// straight to finish without another progress tick.
		if (core.ready()) return finish();
		if (!output.canFit(loot)) { status = OUTPUT_FULL; return false; }
		if (!core.tick()) { status = NO_ENERGY; return false; }
		status = WORKING; clock++; level.blockEntityChanged(worldPosition);
		// Completes in the same tick as the final progress step; the tick still counts as worked
		// even if finish fails.
		if (core.ready()) finish();
		return true;
	}

	public static void serverTick(Level world, BlockPos pos, BlockState oldState, EchoBlockEntity root) {
		if (!root.live() || root.lastTick == world.getGameTime()) return;
		root.lastTick = world.getGameTime();
		boolean before = root.valid; boolean wasCharging = root.charging; int oldStatus = root.status;
		// Retry cooldowns count down once per tick, including ticks where no work is done.
		for (int i = 0; i < SAMPLES.length; i++) if (root.sampleRetry[i] > 0) root.sampleRetry[i]--;
		if (root.dirty || StructureCheck.due(
			world.getGameTime(), root.checked, root.inspectionPhase)) {
			root.inspection = EchoStructure.inspect(root); root.valid = root.inspection.complete();
			root.dirty = false; root.checked = world.getGameTime();
			// The structure is unbound only on a definite failure, not when part of it is merely
			// unloaded.
			if (root.valid) {
				if (root.inspection.needsBinding()) EchoStructure.bind(root, root.assembly > 0);
			} else if (root.inspection.status() != EchoStructure.Status.UNLOADED) EchoStructure.unbind(root);
		}
		root.charging = false;
		// Simulates the extraction first, so a tick with less than ASSEMBLY_COST stored drains
		// nothing and assembly does not advance.
		if (root.valid && root.commissioning && root.assembly < EchoLayout.ASSEMBLY_TICKS
			&& root.energy().extract(EchoLayout.ASSEMBLY_COST, true) == EchoLayout.ASSEMBLY_COST) {
			root.energy().extract(EchoLayout.ASSEMBLY_COST, false);
			root.assembly++; root.charging = true;
			if (root.assembly == 1) EchoStructure.bind(root, true);
			if (root.assembly == EchoLayout.ASSEMBLY_TICKS) { root.commissioning = false; root.charging = false; }
			root.setChanged();
		}
		root.link.tick(root);
		boolean active = false;
		// A max-level speed module may run several cycles per tick
		int allowance = root.core.upgrade().is(MachineUpgrade.SPEED)
			&& root.core.upgrade().level() == 5 ? BulkWorkBudget.claim(world, pos) : 1;
		try (var lootScope = VirtualLoot.batch(allowance > 1)) {
			for (int op = 0; op < allowance; op++) {
				// Later passes first refill inputs through the link.
				if (op > 0) root.link.refillBatch(root);
				int beforeCompleted = root.completed(); boolean worked = root.work();
				active |= worked;
				// Stops as soon as a pass does no work, leaves a cycle running, or completes
				// nothing, so extra passes happen only while whole cycles finish within this tick.
				if (!worked || root.core.running() || root.completed() == beforeCompleted) break;
			}
		}
		BlockState state = root.getBlockState();
		// Writes the block state only when ACTIVE actually changes.
		if (state.getValue(AssemblerBlock.ACTIVE) != active)
			world.setBlock(pos, state.setValue(AssemblerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
		// Syncs on a change of validity, charging or status, and also every 10 ticks, or every 4
		// while charging; clientClock and clientAssembly clamp their interpolation to these same
		// intervals.
		if (before != root.valid || wasCharging != root.charging || oldStatus != root.status
			|| world.getGameTime() % 10 == 0 || root.charging && world.getGameTime() % 4 == 0)
			root.sync();
	}

	public boolean canRemoveModule() {
		return core.canChange(MachineUpgrade.NONE);
	}

	@Override public int getContainerSize() { return 16; }
	@Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
	@Override public ItemStack getItem(int slot) {
		return slot < 0 || slot >= 16 ? ItemStack.EMPTY : items.get(slot);
	}

	/**
	 * Output slots never accept items. Slot 15 needs a positive tier that canChangeExpansion
	 * allows, and slot 11 needs a real module the core will switch to.
	 */
	@Override public boolean canPlaceItem(int slot, ItemStack stack) {
		return slot == 0 ? EchoProfile.feed(stack)
			: sampleChannel(slot) >= 0 ? acceptsSample(slot, stack)
			: slot == 15 ? canChangeExpansion(stack) && SampleExpansion.tier(stack) > 0
			: slot == 11 && MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE
				&& core.canChange(MachineUpgrades.fromStack(stack));
	}

	@Override public void setItem(int slot, ItemStack stack) {
		if (slot < 0 || slot >= 16) return;
		int channel = sampleChannel(slot);
		// While matter is reserved, sample slots are locked even against clearing.
		if (channel >= 0 && (!reserved.isEmpty() || !stack.isEmpty() && !acceptsSample(slot, stack)))
			return;
		if (slot == 0 && !stack.isEmpty() && !canPlaceItem(slot, stack)) return;
		if (slot == 15 && !canChangeExpansion(stack)) return;
		// core.change runs before the slot is written, so the core already holds the new module
		// when the item appears.
		if (slot == 11 && (!stack.isEmpty()
			&& MachineUpgrades.fromStack(stack) == MachineUpgrade.NONE
			|| !core.change(MachineUpgrades.fromStack(stack)))) return;
		// Sample, module and expansion slots hold a single item
		items.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(Math.min(stack.getCount(),
			channel >= 0 || slot == 11 || slot == 15 ? 1 : stack.getMaxStackSize())));
		// Putting in or replacing a sample clears that channel's cooldown.
		if (channel >= 0) sampleRetry[channel] = 0;
		setChanged();
	}

	@Override public ItemStack removeItem(int slot, int count) {
		// Applies the same locks as setItem, so clearContent and removeItemNoUpdate also leave
		// locked slots alone.
		if (slot < 0 || slot >= 16 || sampleChannel(slot) >= 0 && !reserved.isEmpty()
			|| slot == 15 && !canChangeExpansion(ItemStack.EMPTY)
			|| slot == 11 && !canRemoveModule()) return ItemStack.EMPTY;
		var removed = ContainerHelper.removeItem(items, slot, count);
		if (!removed.isEmpty() && sampleChannel(slot) >= 0) sampleRetry[sampleChannel(slot)] = 0;
		// The core follows whatever remains in slot 11 after the removal.
		if (slot == 11) core.change(MachineUpgrades.fromStack(items.get(slot)));
		if (!removed.isEmpty()) setChanged();
		return removed;
	}

	@Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 64); }
	@Override public void clearContent() { for (int i = 0; i < 16; i++) removeItem(i, 64); }
	@Override public boolean stillValid(Player player) { return live() && Container.stillValidBlockEntity(this, player); }
	/**
	 * The top face reaches only the matter slot, and every other face reaches the outputs;
	 * canTakeItemThroughFace limits extraction to the outputs.
	 */
	@Override public int[] getSlotsForFace(Direction face) {
		return face == Direction.UP ? new int[]{0} : OUTPUTS.clone();
	}
	@Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
		return slot == 0 && canPlaceItem(slot, stack);
	}
	@Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
		return slot >= OUTPUTS[0] && slot <= OUTPUTS[8];
	}
	@Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_echo_chamber"); }
	@Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new EchoMenu(id, inv, this); }

	// Values wider than 16 bits are split into low and high halves for menu sync
	public ContainerData menuData(){return new ContainerData(){
		@Override public int get(int index){
			// profile() is computed only for the indices that use it.
			var recipe=index>=10&&index<=13?profile():null;
			var cell=inspection.cell();
			// Points to the cell the inspection reported, or to this block when there is none.
			var at=cell==null?worldPosition:EchoLayout.position(worldPosition,facing(),cell);
			return switch(index){
				case 0->(int)energy().stored()&65535;case 1->(int)(energy().stored()>>>16);
				case 2->(int)energy().capacity()&65535;case 3->(int)(energy().capacity()>>>16);
				case 4->status;case 5->assembly;case 6->inspection.status().ordinal();case 7->enabled?1:0;
				case 8->displayedSample()+1;case 9->core.progress();
				// A running cycle reports its real figures; otherwise the values are projected for
				// the displayed sample at the current expansion.
				case 10->core.running()?core.duration():recipe==null?0:core.configuredTicks(recipe.ticks());
				case 11->(core.running()?core.total():recipe==null?0:core.configuredCost(
					SampleExpansion.cost(recipe.energy(),expansion()))) &65535;
				case 12->(core.running()?core.total():recipe==null?0:core.configuredCost(
					SampleExpansion.cost(recipe.energy(),expansion())))>>>16;
				case 13->recipe==null?0:core.running()?reserved.getCount():SampleExpansion.cost(
					recipe.matter(),expansion());
				case 14->lastYield;case 15->completed&65535;case 16->completed>>>16;
				case 17->core.upgrade().id();case 18->validStructure()?1:0;case 19->reserved.isEmpty()?0:1;
				case 20->at.getX()&65535;case 21->at.getX()>>>16;case 22->at.getY()&65535;
				case 23->at.getY()>>>16;case 24->at.getZ()&65535;case 25->at.getZ()>>>16;
				case 26->core.spent()&65535;case 27->core.spent()>>>16;
				case 28->sampleCapacity();case 29->expansion();default->0;
			};
		}
		@Override public void set(int index,int value){}
		@Override public int getCount(){return 30;}
	};}

	/**
	 * Interpolates between syncs, adding up to 4 ticks since the last update, which matches the
	 * 4-tick sync interval while charging.
	 */
	public double clientAssembly(float partialTick) {
		return assembly + (charging && level != null ? Math.clamp(level.getGameTime() - clientAt, 0, 4) + partialTick : 0);
	}

	public double clientClock(float partialTick) {
		return clock + (level != null && getBlockState().getValue(AssemblerBlock.ACTIVE)
			? Math.clamp(level.getGameTime() - clientAt, 0, 10) + partialTick : 0);
	}

	/**
	 * On the client, this reads the synced module id, because the client's core is not restored
	 * from the render-only tag.
	 */
	public int renderModule() {
		return level != null && level.isClientSide() ? clientModule : core.upgrade().id();
	}

	public EntityType<?> renderType() {
		if (level != null && level.isClientSide()) return clientType;
		var target = profile();
		return target == null ? null : target.type();
	}

	private void sync() { if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }

	/**
	 * Saves a batch by its legacy profile id when one exists, otherwise by entity key; rolled
	 * records whether a batch existed.
	 */
	@Override protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out); ContainerHelper.saveAllItems(out, items); link.save(out);
		out.putLong("energy", energy().stored()); out.putInt("assembly", assembly);
		out.putBoolean("commissioning", commissioning); out.putBoolean("enabled", enabled);
		out.putLong("clock", clock);
		out.putInt("sample_cursor", sampleCursor);
		out.putInt("batch_slot", batchSlot); out.putInt("batch_expansion", batchExpansion);
		if (batch != null) {
			var legacy = EchoProfile.forType(batch.type());
			if (legacy != null) out.putInt("batch", legacy.id());
			else out.store("batch_type", Identifier.CODEC, EntityType.getKey(batch.type()));
		}
		out.store("reserved", ItemStack.OPTIONAL_CODEC, reserved);
		out.store("loot", ItemStack.CODEC.listOf(), loot); out.putBoolean("rolled", batch != null);
		out.putInt("progress", core.progress()); out.putInt("cost", core.total());
		out.putInt("duration", core.duration()); out.putInt("completed", completed);
		out.putInt("last_yield", lastYield);
	}

	/**
	 * Gives null when the key is missing or the id is not a registered entity type.
	 */
	private static EntityType<?> readType(ValueInput in, String key) {
		return in.read(key, Identifier.CODEC)
			.flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional).orElse(null);
	}

	@Override protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		// assembly and clock are read for both full and render-only tags, so clients get them too.
		assembly = Math.clamp(in.getIntOr("assembly", 0), 0, EchoLayout.ASSEMBLY_TICKS);
		clock = Math.max(0, in.getLongOr("clock", 0));
		clientAt = level == null ? 0 : level.getGameTime();
		// Client update tags only carry render state
		if (in.getBooleanOr("render_only", false)) {
			valid = in.getBooleanOr("valid", false); dirty = false;
			charging = in.getBooleanOr("charging", false);
			clientModule = in.getIntOr("module", 0); clientType = readType(in, "echo_type"); return;
		}
		sampleCursor = Math.clamp(in.getIntOr("sample_cursor", 0), 0, SAMPLES.length - 1);
		batchSlot = Math.clamp(in.getIntOr("batch_slot", 0), 0, SAMPLES.length - 1);
		batchExpansion = Math.clamp(in.getIntOr("batch_expansion", 0), 0, 3);
		items.clear(); ContainerHelper.loadAllItems(in, items);
		link.load(in);
		// The legacy id is used only when no batch_type was stored.
		var legacy = EchoProfile.byId(in.getIntOr("batch", 0));
		batch = EchoTarget.of(in.contains("batch_type")
			? readType(in, "batch_type") : legacy == null ? null : legacy.type);
		reserved = in.read("reserved", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		var savedLoot = in.read("loot", ItemStack.CODEC.listOf());
		loot = savedLoot.orElse(List.of());
		int cost = in.getIntOr("cost", 0), duration = in.getIntOr("duration", 0);
		// Drop a saved batch that no longer matches its sample, matter or cycle
		if (batch != null && (EchoTarget.sampleType(items.get(SAMPLES[batchSlot])) != batch.type()
			|| !EchoProfile.feed(reserved)
			|| reserved.getCount() != SampleExpansion.cost(batch.matter(), batchExpansion)
			|| !in.getBooleanOr("rolled", false)
			|| savedLoot.isEmpty() || loot.size() > 64
			|| !UpgradeStats.validCycle(SampleExpansion.cost(batch.energy(), batchExpansion),
				batch.ticks(), cost, duration))) batch = null;
		if (batch == null) loot = List.of();
		// With no batch, the core gets zero cost and duration, so no stale cycle survives.
		core.restore(in.getLongOr("energy", 0), MachineUpgrades.fromStack(items.get(11)),
			in.getIntOr("progress", 0), batch == null ? 0 : cost, batch == null ? 0 : duration);
		commissioning = in.getBooleanOr("commissioning", false); enabled = in.getBooleanOr("enabled", true);
		completed = Math.max(0, in.getIntOr("completed", 0));
		lastYield = Math.clamp(in.getIntOr("last_yield", 0), 0, 4096);
		// Resets transient state so the first tick re-inspects the structure and starts the
		// per-tick counters fresh.
		dirty = true; removing = false; charging = false; valid = false;
		lastReceive = Long.MIN_VALUE; checked = Long.MIN_VALUE; lastTick = Long.MIN_VALUE;
		received = 0; Arrays.fill(sampleRetry, 0);
	}

	@Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
		// render_only makes loadAdditional skip inventory and batch state on the client.
		var tag = new CompoundTag(); tag.putBoolean("render_only", true); tag.putInt("assembly", assembly);
		tag.putLong("clock", clock); tag.putBoolean("valid", validStructure()); tag.putBoolean("charging", charging);
		tag.putInt("module", core.upgrade().id()); var recipe = profile();
		if (recipe != null) tag.putString("echo_type", EntityType.getKey(recipe.type()).toString());
		return tag;
	}

	@Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

	@Override public void preRemoveSideEffects(BlockPos pos, BlockState old) {
		// Skips if removal already ran, or if another block entity now occupies the position.
		if (removing || level != null && level.getBlockEntity(pos) != null
			&& level.getBlockEntity(pos) != this) return;
		removing = true;
		if (level instanceof ServerLevel) {
			// Closes any open menu bound to this machine before its items are dropped.
			for (var player : level.players()) if (player instanceof ServerPlayer sp
				&& (sp.containerMenu instanceof EchoMenu m && m.references(this)
					|| sp.containerMenu instanceof MachineLinkSettingsMenu settings
						&& settings.references(this))) sp.closeContainer();
			EchoStructure.unbind(this);
			for (int i = 0; i < 16; i++) {
				var stack = items.set(i, ItemStack.EMPTY);
				if (!stack.isEmpty()) Containers.dropItemStack(level, pos.getX() + 0.5,
					pos.getY() + 0.5, pos.getZ() + 0.5, stack);
			}
			// Reserved matter is dropped separately because it lives outside the 16 slots.
			if (!reserved.isEmpty()) { Containers.dropItemStack(level, pos.getX() + 0.5,
				pos.getY() + 0.5, pos.getZ() + 0.5, reserved); reserved = ItemStack.EMPTY; }
		}
		batch = null; loot = List.of(); core.complete();
		super.preRemoveSideEffects(pos, old);
	}
}
