/*
 * Runs a fishing machine that turns one feed item from slot 0, a full water tank and stored energy
 * into a batch of loot rolled in advance and paid into output slots 2 to 10. Each server tick,
 * serverTick re-inspects the multiblock when needed, spends energy on assembly, empties a water
 * bucket from slot 1 into the tank and services the item link. It then calls work, which starts a
 * batch, advances the energy core and hands off to finish once the core reports ready. The batch
 * state (reserved item, rolled loot, profile) is cleared together by finish, cancelBatch and
 * removal. Clients get only a render subset through the update tag, and the menu reads live values
 * through menuData.
 */
package pt.renrovel.fishing;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidConstants;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorageUtil;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.base.SingleFluidStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.energy.FishingCore;
import pt.renrovel.fluid.FluidPort;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.FarmOutput;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.StructureCheck;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.machine.VirtualLoot;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkSettingsMenu;
import pt.renrovel.network.RenroVelReceiver;

public final class FishingBlockEntity extends BlockEntity implements MenuProvider, WorldlyContainer, RenroVelReceiver, LinkedMachine {
    /**
     * Status codes kept in status and sent to the menu at index 4; work, finish and cancelBatch
     * set them whenever they stop or proceed.
     */
    public static final int IDLE = 0;
    public static final int WORKING = 1;
    public static final int NO_WATER = 2;
    public static final int NO_MATTER = 3;
    public static final int NO_ENERGY = 4;
    public static final int OUTPUT_FULL = 5;
    public static final int STRUCTURE = 6;
    public static final int UNLOADED = 7;
    public static final int DISABLED = 8;
    public static final int ASSEMBLY = 9;
    public static final int LOOT_ERROR = 10;

    /**
     * Slot indexes that hold finished loot; slot 0 takes the feed, slot 1 the water bucket and
     * slot 11 the upgrade module.
     */
    private static final int[] OUTPUTS = {2, 3, 4, 5, 6, 7, 8, 9, 10};

    private final NonNullList<ItemStack> items = NonNullList.withSize(12, ItemStack.EMPTY);
    private final FarmOutput output = new FarmOutput(items, OUTPUTS);
    private final FishingCore core = new FishingCore();
    private final MachineItemLink link = new MachineItemLink();
    /**
     * Tank size in Fabric droplets; with a bucket of 81000 droplets this is nine buckets, and work
     * refuses to run until the tank is exactly full.
     */
    public static final long WATER_REQUIRED = 729_000L;
    /**
     * Water in millibuckets as last received from the server's update tag, read only on the
     * client.
     */
    private int clientWater;
    /**
     * Tank that accepts only water, and only while the block entity is live; each committed
     * transfer marks the entity changed and pushes an update to clients.
     */
    private final SingleFluidStorage water = new SingleFluidStorage() {
        @Override
        protected long getCapacity(FluidVariant variant) { return WATER_REQUIRED; }
        @Override
        protected boolean canInsert(FluidVariant variant) { return live() && variant.getFluid() == net.minecraft.world.level.material.Fluids.WATER; }
        @Override
        protected boolean canExtract(FluidVariant variant) { return live(); }
        @Override
        protected void onFinalCommit() { setChanged(); sync(); }
    };
    public SingleFluidStorage water() { return water; }
    /**
     * The server converts droplets to millibuckets, e.g. 729000 * 1000 / 81000 = 9000 for a full
     * tank, the same bound loadAdditional clamps clientWater to.
     */
    public int waterMillibuckets() { return level != null && level.isClientSide() ? clientWater : (int) (water.amount * 1000 / FluidConstants.BUCKET); }
    /**
     * Builds a new port on each call around the same tank, gated by live so pipes stop moving
     * water once removal starts.
     */
    public Storage<FluidVariant> waterPort() { return new FluidPort(water, true, true, this::live); }
    public boolean interactWater(Player player, InteractionHand hand) { return live() && FluidStorageUtil.interactWithFluidStorage(water, player, hand); }
    /**
     * Empties a water bucket in slot 1 into the tank, but only when a whole bucket fits; at 648000
     * droplets one more bucket reaches exactly 729000 and is allowed, at 648001 it is not.
     */
    private void serviceBucket() {
        if (items.get(1).is(Items.WATER_BUCKET)
                && water.amount + FluidConstants.BUCKET <= WATER_REQUIRED) {
            try (Transaction tx = Transaction.openOuter()) {
                // If the tank takes less than a full bucket the method returns without commit, so
                // closing the transaction rolls the insert back and the bucket stays full.
                if (water.insert(FluidVariant.of(net.minecraft.world.level.material.Fluids.WATER), FluidConstants.BUCKET, tx) != FluidConstants.BUCKET) return;
                tx.commit();
                // The bucket is swapped for an empty one only after the commit has succeeded.
                items.set(1, new ItemStack(Items.BUCKET));
                setChanged();
            }
        }
    }

    /**
     * Feed item taken from slot 0 when a batch starts; held here rather than in a slot so
     * cancelBatch can return it and removal can drop it.
     */
    private ItemStack reserved = ItemStack.EMPTY;
    private FishingProfile batch;
    /**
     * Loot rolled at batch start and paid out by finish; it stays fixed for the whole cycle.
     */
    private List<ItemStack> loot = List.of();
    /**
     * True when the structure must be re-inspected on the next tick; validStructure treats a dirty
     * result as not valid.
     */
    private boolean dirty = true;
    private boolean valid;
    private boolean commissioning;
    private boolean charging;
    private boolean enabled = true;
    private boolean removing;
    private int assembly;
    private int status;
    private int clientModule;
    private int clientProfile;
    private int lastYield;
    private int completed;
    /**
     * Ticks left before work may roll loot again after a failed roll; serverTick counts it down.
     */
    private int retry;
    /**
     * These tick stamps start at Long.MIN_VALUE so the first comparison with the game time never
     * matches.
     */
    private long finishChecked = Long.MIN_VALUE;
    private long checked = Long.MIN_VALUE;
    private long lastTick = Long.MIN_VALUE;
    private long lastReceive = Long.MIN_VALUE;
    private long received;
    private long clock;
    private long clientAt;
    /**
     * Offset derived from the block position that StructureCheck.due uses to schedule periodic
     * inspections for this machine.
     */
    private final int inspectionPhase;
    private FishingStructure.Inspection inspection = new FishingStructure.Inspection(FishingStructure.Status.MISSING, null, 0);

    public FishingBlockEntity(BlockPos pos, BlockState state) {
        super(FishingBlocks.ENTITY, pos, state);
        inspectionPhase = StructureCheck.phase(pos);
    }

    public Direction facing() { return getBlockState().getValue(AssemblerBlock.FACING); }
    public FishingCore core() { return core; }
    @Override public EnergyBuffer energy() { return core.energy(); }
    @Override public MachineItemLink itemLink() { return link; }
    /**
     * Returns a copy so a caller cannot change the shared slot table.
     */
    @Override public int[] linkOutputs() { return OUTPUTS.clone(); }
    /**
     * True only on the server, before removal starts, and while the level still maps this position
     * to this exact object; the tank, stillValid, sync and the player actions all gate on it.
     */
    public boolean live() { return !removing && !isRemoved() && level instanceof ServerLevel && level.getBlockEntity(worldPosition) == this; }
    public boolean enabled() { return enabled; }
    public int status() { return status; }
    public int assembly() { return assembly; }
    public int completed() { return completed; }
    public int lastYield() { return lastYield; }
    public FishingProfile profile() { return FishingProfile.STANDARD; }
    public ItemStack reserved() { return reserved.copy(); }
    public List<ItemStack> pendingLoot() { return loot.stream().map(ItemStack::copy).toList(); }
    /**
     * A structure result counts only when the last inspection passed and nothing has flagged it
     * for rechecking since.
     */
    public boolean validStructure() { return valid && !dirty; }
    /**
     * Formed means valid and fully commissioned; work does nothing until assembly reaches
     * ASSEMBLY_TICKS.
     */
    public boolean formed() { return validStructure() && assembly == FishingLayout.ASSEMBLY_TICKS; }
    public FishingStructure.Inspection inspection() { return inspection; }

    public void invalidateStructure() { dirty = true; sync(); }
    /**
     * Only arms commissioning; serverTick then charges ASSEMBLY_COST per tick, so the energy check
     * here asks for just one tick's cost up front.
     */
    public boolean startAssembly() {
        if (!live() || !validStructure() || assembly == FishingLayout.ASSEMBLY_TICKS || energy().stored() < FishingLayout.ASSEMBLY_COST) return false;
        commissioning = true; setChanged(); sync(); return true;
    }
    public boolean toggle() { if (!live()) return false; enabled = !enabled; setChanged(); sync(); return true; }
    /**
     * Returns the reserved feed item to the inventory, throws away the rolled loot and switches
     * the machine off. It works on a copy of the slots so nothing changes unless the whole item
     * fits.
     */
    public boolean cancelBatch() {
        if (!live() || reserved.isEmpty()) return false;
        var next = copyItems();
        var rest = reserved.copy();
        int[] places = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // First pass tops up stacks of the same item and components in slot 0 and the output
        // slots.
        for (int slot : places) {
            var stack = next.get(slot);
            if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, rest)) continue;
            int moved = Math.min(rest.getCount(), stack.getMaxStackSize() - stack.getCount());
            stack.grow(moved); rest.shrink(moved);
        }
        // Second pass puts whatever is left into the first empty slot of the same list.
        for (int slot : places) if (!rest.isEmpty() && next.get(slot).isEmpty()) {
            next.set(slot, rest); rest = ItemStack.EMPTY;
        }
        // Not enough room: the copy is discarded and the batch stays intact.
        if (!rest.isEmpty()) return false;
        for (int slot : places) items.set(slot, next.get(slot));
        reserved = ItemStack.EMPTY; batch = null; loot = List.of();
        // Disabling after a cancel keeps work from starting a new batch on the next tick.
        core.complete(); enabled = false; status = DISABLED; setChanged(); sync();
        return true;
    }

    /**
     * Accepts energy up to core.inputLimit per game tick across all senders. The running total
     * resets when the tick changes; e.g. with a limit of 1000 and 800 already taken this tick, a
     * budget of 500 moves at most 200. A negative budget moves nothing.
     */
    @Override
    public long receiveFrom(EnergyBuffer source, long budget) {
        if (!live() || budget < 0) return 0;
        long now = level.getGameTime();
        if (lastReceive != now) { lastReceive = now; received = 0; }
        long moved = EnergyTransfer.move(source, energy(), Math.min(budget, core.inputLimit() - received));
        received += moved;
        if (moved > 0) level.blockEntityChanged(worldPosition);
        return moved;
    }

    /**
     * Copies each of the 12 slots so cancelBatch can try its changes without touching the real
     * inventory.
     */
    private NonNullList<ItemStack> copyItems() {
        var next = NonNullList.withSize(12, ItemStack.EMPTY);
        for (int slot = 0; slot < 12; slot++) next.set(slot, items.get(slot).copy());
        return next;
    }

    /**
     * Completes a batch: needs a full tank, a complete structure and room for all loot, then pays
     * out, counts the cycle and clears the batch state. A failed check leaves the batch and core
     * untouched and only sets status, so a later call retries.
     */
    private boolean finish() {
        if (water.amount < WATER_REQUIRED) { status = NO_WATER; return false; }
        // Reuses the inspection from this tick when one already ran and nothing flagged the
        // structure; otherwise inspects again.
        var check = finishChecked == level.getGameTime() && !dirty ? inspection : FishingStructure.inspect(this);
        finishChecked = level.getGameTime();
        inspection = check;
        if (!check.complete()) {
            // A failed inspection also marks the structure dirty so serverTick re-inspects on its
            // next tick.
            inspection = check; valid = false; dirty = true;
            status = check.status() == FishingStructure.Status.UNLOADED ? UNLOADED : STRUCTURE;
            return false;
        }
        if (!output.canFit(loot)) { status = OUTPUT_FULL; return false; }
        // commit takes no arguments and follows the canFit call that just passed on the same loot,
        // so the two must stay in this order.
        output.commit();
        lastYield = loot.stream().mapToInt(ItemStack::getCount).sum();
        // Saturating count: from Integer.MAX_VALUE - 1 upward it stays at Integer.MAX_VALUE
        // instead of overflowing.
        completed = Math.min(Integer.MAX_VALUE - 1, completed) + 1;
        reserved = ItemStack.EMPTY; batch = null; loot = List.of();
        core.complete(); status = IDLE; setChanged(); return true;
    }

    /**
     * Performs one step of the current cycle and returns true only when the energy core advanced.
     * Checks run in a fixed order (formed structure, enabled with no redstone signal, full tank,
     * then starting a batch if none is running), so status reports the first missing requirement.
     */
    private boolean work() {
        if (!formed()) {
            // An unloaded inspection wins, then a valid but uncommissioned structure reads as
            // ASSEMBLY, anything else as STRUCTURE.
            status = inspection.status() == FishingStructure.Status.UNLOADED
                    ? UNLOADED : validStructure() ? ASSEMBLY : STRUCTURE;
            return false;
        }
        if (!enabled || level.hasNeighborSignal(worldPosition)) {
            status = DISABLED; return false;
        }
        if (water.amount < WATER_REQUIRED) { status = NO_WATER; return false; }
        if (batch == null) {
            // A reserved item without a batch, e.g. after loading dropped an invalid batch, blocks
            // new batches until cancelBatch returns it; a pending retry blocks too.
            if (!reserved.isEmpty() || retry > 0) { status = LOOT_ERROR; return false; }
            var next = FishingProfile.STANDARD;
            if (!FishingProfile.feed(items.get(0)) || items.get(0).getCount() < 1) {
                status = NO_MATTER; return false;
            }
            var space = false;
            // Coarse check for at least one non-full output slot; whether the rolled loot really
            // fits is checked again on every step.
            for (int slot : OUTPUTS) {
                if (items.get(slot).isEmpty() || items.get(slot).getCount() < items.get(slot).getMaxStackSize()) { space = true; break; }
            }
            if (!space) { status = OUTPUT_FULL; return false; }
            long stored = energy().stored();
            // Requires at least one tick's share of the cycle cost; with the base 32768 over 600
            // ticks that is 32768 / 600 = 54 in integer division, before any upgrade changes the
            // configured values.
            if (stored < core.configuredCost(32768) / core.configuredTicks(600)) { status = NO_ENERGY; return false; }
            // Loot is rolled for the position three blocks behind the front face.
            var rolled = FishingLoot.roll((ServerLevel) level, worldPosition.relative(facing().getOpposite(), 3), next);
            // A failed roll waits 100 ticks before the next try.
            if (rolled.isEmpty()) { status = LOOT_ERROR; retry = 100; return false; }
            // The feed item and loot are taken only once the core has accepted the cycle, so a
            // refused start leaves the inventory untouched.
            if (!core.begin(32768, 600)) return false;
            loot = rolled.get();
            reserved = ContainerHelper.removeItem(items, 0, 1);
            batch = next;
            setChanged();
        }
        // A core that is already ready, e.g. after an earlier finish failed for lack of room, goes
        // straight to finish without spending more energy.
        if (core.ready()) return finish();
        if (!output.canFit(loot)) { status = OUTPUT_FULL; return false; }
        if (!core.tick()) { status = NO_ENERGY; return false; }
        status = WORKING;
        clock++;
        level.blockEntityChanged(worldPosition);
        // Pays out on the same tick the last step completes; a failed finish is retried through
        // the ready check above.
        if (core.ready()) finish();
        return true;
    }

    /**
     * Guards against running twice in one game tick. Inspection comes first so work sees current
     * validity, bucket and link service come before work so fresh water and items count, and the
     * block state and client sync come last to reflect what work did.
     */
    public static void serverTick(Level world, BlockPos pos, BlockState state, FishingBlockEntity root) {
        if (!root.live() || root.lastTick == world.getGameTime()) return;
        root.lastTick = world.getGameTime();
        boolean before = root.valid;
        boolean wasCharging = root.charging;
        int oldStatus = root.status;
        if (root.retry > 0) root.retry--;
        // Re-inspects when flagged or when the phased schedule says a check is due.
        if (root.dirty || StructureCheck.due(world.getGameTime(), root.checked, root.inspectionPhase)) {
            root.inspection = FishingStructure.inspect(root);
            root.valid = root.inspection.complete();
            root.dirty = false;
            root.checked = world.getGameTime();
            // A valid structure is bound when the inspection asks for it, passing whether assembly
            // has already started; an invalid one is unbound unless it failed only because chunks
            // are unloaded.
            if (root.valid) {
                if (root.inspection.needsBinding()) FishingStructure.bind(root, root.assembly > 0);
            } else if (root.inspection.status() != FishingStructure.Status.UNLOADED) {
                FishingStructure.unbind(root);
            }
        }
        // charging is recomputed every tick and stays true only on ticks that actually paid for
        // assembly.
        root.charging = false;
        // The simulated extract makes sure the full ASSEMBLY_COST is available before taking it,
        // so a partial charge is never drawn.
        if (root.valid && root.commissioning && root.assembly < FishingLayout.ASSEMBLY_TICKS
                && root.energy().extract(FishingLayout.ASSEMBLY_COST, true) == FishingLayout.ASSEMBLY_COST) {
            root.energy().extract(FishingLayout.ASSEMBLY_COST, false);
            root.assembly++; root.charging = true;
            // The first assembly tick forces a bind; reaching ASSEMBLY_TICKS ends commissioning.
            if (root.assembly == 1) FishingStructure.bind(root, true);
            if (root.assembly == FishingLayout.ASSEMBLY_TICKS) { root.commissioning = false; root.charging = false; }
            root.setChanged();
        }
        root.serviceBucket();
        root.link.tick(root);
        boolean active = false;
        // Only a level 5 speed upgrade claims a bulk allowance of operations for this tick;
        // anything else runs work once.
        int allowance = root.core.upgrade().is(MachineUpgrade.SPEED) && root.core.upgrade().level() == 5
                ? BulkWorkBudget.claim(world, pos) : 1;
        try (var lootScope = VirtualLoot.batch(allowance > 1)) {
            // Extra operations follow only a cycle that finished within the previous one; the loop
            // stops as soon as work fails, the core is still running or no cycle completed.
            // Between operations the link refills the input.
            for (int op = 0; op < allowance; op++) {
                if (op > 0) root.link.refillBatch(root);
                int beforeCompleted = root.completed();
                boolean worked = root.work();
                active |= worked;
                if (!worked || root.core.running() || root.completed() == beforeCompleted) break;
            }
        }
        var current = root.getBlockState();
        // Writes the ACTIVE block state only when it changes; clientClock reads it on the client.
        if (current.getValue(AssemblerBlock.ACTIVE) != active) world.setBlock(pos, current.setValue(AssemblerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        // Syncs on any change of validity, charging or status, every 10 ticks anyway, and every 4
        // ticks while charging, matching the clamps in clientClock and clientAssembly.
        if (before != root.valid || wasCharging != root.charging || oldStatus != root.status
                || world.getGameTime() % 10 == 0 || root.charging && world.getGameTime() % 4 == 0) root.sync();
    }

    /**
     * The module slot can be emptied only when the core accepts switching to no upgrade.
     */
    public boolean canRemoveModule() { return core.canChange(MachineUpgrade.NONE); }
    @Override public int getContainerSize() { return 12; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < 12 ? items.get(slot) : ItemStack.EMPTY; }
    /**
     * Slot 0 takes feed items, slot 1 water or empty buckets, slot 11 an upgrade the core can
     * switch to; output slots never accept placed items.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 ? FishingProfile.feed(stack)
                : slot == 1 ? stack.is(Items.WATER_BUCKET) || stack.is(Items.BUCKET)
                : slot == 11
                && MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE
                && core.canChange(MachineUpgrades.fromStack(stack));
    }

    /**
     * Applies slot rules like canPlaceItem, and for slot 11, including clearing it, asks the core
     * to change first, so a refused change leaves the slot as it was. Stores a copy, capped at one
     * item for slots 1 and 11.
     */
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= 12
                || slot == 0 && !stack.isEmpty() && !canPlaceItem(slot, stack)) return;
        if (slot == 1 && !stack.isEmpty()
                && !stack.is(Items.WATER_BUCKET) && !stack.is(Items.BUCKET)) return;
        if (slot == 11 && (!stack.isEmpty() && MachineUpgrades.fromStack(stack) == MachineUpgrade.NONE
                || !core.change(MachineUpgrades.fromStack(stack)))) return;
        items.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(Math.min(stack.getCount(),
                slot == 1 || slot == 11 ? 1 : stack.getMaxStackSize())));
        setChanged();
    }

    /**
     * The module slot is locked while the core refuses to drop its upgrade; after a removal from
     * slot 11 the core is updated from what remains there.
     */
    @Override public ItemStack removeItem(int slot, int count) {
        if (slot < 0 || slot >= 12 || slot == 11 && !canRemoveModule()) return ItemStack.EMPTY;
        var removed = ContainerHelper.removeItem(items, slot, count);
        if (slot == 11) core.change(MachineUpgrades.fromStack(items.get(slot)));
        if (!removed.isEmpty()) setChanged();
        return removed;
    }
    /**
     * Goes through removeItem with a count of 64, so the module lock and core update still apply.
     */
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 64); }
    @Override public void clearContent() { for (int slot = 0; slot < 12; slot++) removeItem(slot, 64); }
    @Override public boolean stillValid(Player player) { return live() && Container.stillValidBlockEntity(this, player); }
    /**
     * The top face exposes only the feed slot and every other face the outputs; automation may
     * insert only feed into slot 0 and extract only from slots 2 to 10.
     */
    @Override public int[] getSlotsForFace(Direction face) { return face == Direction.UP ? new int[]{0} : OUTPUTS.clone(); }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction dir) { return slot == 0 && canPlaceItem(slot, stack); }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction dir) { return slot >= 2 && slot <= 10; }
    @Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_fishing_pod"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new FishingMenu(id, inv, this); }

    /**
     * Live view for the menu: each get recomputes its value from current state, and set ignores
     * writes.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            // Values wider than 16 bits are split into low and high halves.
            @Override public int get(int index) {
                var recipe = profile();
                var cell = inspection.cell();
                // Position of the cell reported by the inspection, or the machine itself when none
                // is reported; sent as three split coordinates.
                var at = cell == null ? worldPosition : FishingLayout.position(worldPosition, facing(), cell);
                return switch (index) {
                    case 0 -> (int) energy().stored() & 0xFFFF;
                    case 1 -> (int) (energy().stored() >>> 16);
                    case 2 -> (int) energy().capacity() & 0xFFFF;
                    case 3 -> (int) (energy().capacity() >>> 16);
                    case 4 -> status;
                    case 5 -> assembly;
                    case 6 -> inspection.status().ordinal();
                    case 7 -> enabled ? 1 : 0;
                    case 8 -> recipe == null ? 0 : recipe.id();
                    case 9 -> core.progress();
                    // While a cycle runs these report its actual duration and cost; otherwise they
                    // preview the configured cycle.
                    case 10 -> core.running() ? core.duration() : recipe == null ? 0 : core.configuredTicks(600);
                    case 11 -> (core.running() ? core.total() : recipe == null ? 0 : core.configuredCost(32768)) & 0xFFFF;
                    case 12 -> (core.running() ? core.total() : recipe == null ? 0 : core.configuredCost(32768)) >>> 16;
                    case 13 -> recipe == null ? 0 : 1;
                    case 14 -> lastYield;
                    case 15 -> completed & 0xFFFF;
                    case 16 -> completed >>> 16;
                    case 17 -> core.upgrade().id();
                    case 18 -> validStructure() ? 1 : 0;
                    // 0xFFFF marks a reserved item with no batch attached.
                    case 19 -> reserved.isEmpty() ? 0 : batch == null ? 0xFFFF : batch.id();
                    case 20 -> at.getX() & 0xFFFF;
                    case 21 -> at.getX() >>> 16;
                    case 22 -> at.getY() & 0xFFFF;
                    case 23 -> at.getY() >>> 16;
                    case 24 -> at.getZ() & 0xFFFF;
                    case 25 -> at.getZ() >>> 16;
                    case 26 -> core.spent() & 0xFFFF;
                    case 27 -> core.spent() >>> 16;
                    case 28 -> waterMillibuckets();
                    default -> 0;
                };
            }
            @Override public void set(int index, int value) {}
            @Override public int getCount() { return 29; }
        };
    }

    /**
     * Client smoothing: while charging, adds the ticks since the last update, at most 4, since the
     * server syncs every 4 ticks during assembly.
     */
    public double clientAssembly(float partialTick) {
        return assembly + (charging && level != null ? Math.clamp(level.getGameTime() - clientAt, 0, 4) + partialTick : 0);
    }

    /**
     * Same smoothing for the animation clock while ACTIVE, capped at 10 ticks to match the
     * periodic 10-tick sync.
     */
    public double clientClock(float partialTick) {
        return clock + (level != null && getBlockState().getValue(AssemblerBlock.ACTIVE)
                ? Math.clamp(level.getGameTime() - clientAt, 0, 10) + partialTick : 0);
    }

    /**
     * The client reads the value received in the update tag; the server reads the core.
     */
    public int renderModule() { return level != null && level.isClientSide() ? clientModule : core.upgrade().id(); }
    public int renderProfile() { var next = profile(); return level != null && level.isClientSide() ? clientProfile : next == null ? 0 : next.id(); }
    /**
     * Leads to getUpdatePacket, which carries getUpdateTag to clients.
     */
    private void sync() { if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }

    /**
     * Full save for the world file, including the pending batch so a cycle survives reloads;
     * rolled records that loot was rolled for that batch.
     */
    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        link.save(out);
        water.writeValue(out.child("water"));
        out.putLong("energy", energy().stored());
        out.putInt("assembly", assembly);
        out.putBoolean("commissioning", commissioning);
        out.putBoolean("enabled", enabled);
        out.putLong("clock", clock);
        out.putInt("batch", batch == null ? 0 : batch.id());
        out.store("reserved", ItemStack.OPTIONAL_CODEC, reserved);
        out.store("loot", ItemStack.CODEC.listOf(), loot);
        out.putBoolean("rolled", batch != null);
        out.putInt("progress", core.progress());
        out.putInt("cost", core.total());
        out.putInt("duration", core.duration());
        out.putInt("completed", completed);
        out.putInt("last_yield", lastYield);
    }

    /**
     * Handles two kinds of data. A tag flagged render_only comes from getUpdateTag on the client
     * and refreshes only display fields; anything else is a full save, which is checked before use
     * and resets all per-tick state.
     */
    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        assembly = Math.clamp(in.getIntOr("assembly", 0), 0, FishingLayout.ASSEMBLY_TICKS);
        clock = Math.max(0, in.getLongOr("clock", 0));
        // Records when this data arrived, the base for clientAssembly and clientClock
        // interpolation.
        clientAt = level == null ? 0 : level.getGameTime();
        if (in.getBooleanOr("render_only", false)) {
            clientWater = Math.clamp(in.getIntOr("water", 0), 0, 9000);
            valid = in.getBooleanOr("valid", false); dirty = false; charging = in.getBooleanOr("charging", false);
            clientModule = in.getIntOr("module", 0); clientProfile = in.getIntOr("profile", 0);
            return;
        }
        water.readValue(in.childOrEmpty("water"));
        // Clamps the amount and empties a tank holding anything other than water, so the tank only
        // ever holds water up to capacity.
        water.amount = Math.clamp(water.amount, 0, WATER_REQUIRED);
        if (water.variant.getFluid() != net.minecraft.world.level.material.Fluids.WATER || water.amount == 0) {
            water.amount = 0; water.variant = FluidVariant.blank();
        }
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        link.load(in);
        batch = FishingProfile.byId(in.getIntOr("batch", 0));
        reserved = in.read("reserved", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        loot = in.read("loot", ItemStack.CODEC.listOf()).orElse(List.of());
        int cost = in.getIntOr("cost", 0);
        int duration = in.getIntOr("duration", 0);
        // The saved batch is dropped unless the reserved item is a single feed item, loot was
        // marked rolled, there are at most 64 loot stacks and the stored cost and duration form a
        // valid cycle; the reserved item itself is kept either way.
        if (batch != null && (!FishingProfile.feed(reserved) || reserved.getCount() != 1
                || !in.getBooleanOr("rolled", false) || loot.size() > 64 || !UpgradeStats.validCycle(32768, 600, cost, duration))) batch = null;
        // The core gets zero cost and duration when no batch survived, and its upgrade is taken
        // from the loaded module slot.
        core.restore(in.getLongOr("energy", 0), MachineUpgrades.fromStack(items.get(11)),
                in.getIntOr("progress", 0), batch == null ? 0 : cost, batch == null ? 0 : duration);
        commissioning = in.getBooleanOr("commissioning", false);
        enabled = in.getBooleanOr("enabled", true);
        completed = Math.max(0, in.getIntOr("completed", 0));
        lastYield = Math.clamp(in.getIntOr("last_yield", 0), 0, 64 * 64);
        // Forces a fresh inspection and clears the per-tick stamps so the first tick after loading
        // runs in full.
        dirty = true; removing = false; charging = false; valid = false; lastReceive = Long.MIN_VALUE;
        checked = Long.MIN_VALUE; lastTick = Long.MIN_VALUE; received = 0; retry = 0;
    }

    /**
     * Only the fields the renderer and client getters need, flagged render_only so loadAdditional
     * takes its short path.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        var t = new CompoundTag(); t.putBoolean("render_only", true);
        t.putInt("assembly", assembly); t.putInt("water", waterMillibuckets()); t.putLong("clock", clock);
        t.putBoolean("valid", validStructure()); t.putBoolean("charging", charging); t.putInt("module", core.upgrade().id());
        var recipe = profile(); t.putInt("profile", recipe == null ? 0 : recipe.id());
        return t;
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Runs once, and is skipped when another block entity already sits at the position. On the
     * server it closes menus open on this machine, unbinds the structure and drops every slot plus
     * the reserved item; the batch and core are cleared on both sides. Setting removing first
     * makes live false, so the tank and other calls stop during teardown.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState old) {
        if (removing || level != null && level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this) return;
        removing = true;
        if (level instanceof ServerLevel) {
            for (var player : level.players()) if (player instanceof ServerPlayer serverPlayer
                    && (serverPlayer.containerMenu instanceof FishingMenu menu && menu.references(this)
                    || serverPlayer.containerMenu instanceof MachineLinkSettingsMenu settings && settings.references(this))) {
                serverPlayer.closeContainer();
            }
            FishingStructure.unbind(this);
            for (int slot = 0; slot < 12; slot++) {
                var stack = items.set(slot, ItemStack.EMPTY);
                if (!stack.isEmpty()) Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
            if (!reserved.isEmpty()) Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, reserved);
            reserved = ItemStack.EMPTY;
        }
        batch = null; loot = List.of(); core.complete();
        super.preRemoveSideEffects(pos, old);
    }
}
