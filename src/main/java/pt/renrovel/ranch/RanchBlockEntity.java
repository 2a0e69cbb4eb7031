/*
 * Runs a multiblock ranch machine that consumes food and energy to turn a sample profile into
 * rolled loot in an 18-slot inventory. serverTick drives each game tick: it re-inspects and binds
 * or unbinds the structure, charges assembly while commissioning, ticks the item link, and calls
 * work() one or more times. work() starts a batch by rolling loot and moving food into `reserved`,
 * advances the core each tick, and hands off to finish(), which commits the loot and clears the
 * batch. Clients get only a render subset through getUpdateTag, which loadAdditional recognises by
 * its `render_only` flag; menus read a packed read-only view from menuData.
 */
package pt.renrovel.ranch;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.item.Items;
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

public final class RanchBlockEntity extends BlockEntity implements MenuProvider, WorldlyContainer, RenroVelReceiver, LinkedMachine {
    /**
     * Status codes are stored in `status`, exposed to menus at data index 4, and compared before
     * and after serverTick to decide whether to sync.
     */
    public static final int IDLE = 0;
    public static final int WORKING = 1;
    public static final int NO_SAMPLE = 2;
    public static final int NO_MATTER = 3;
    public static final int NO_ENERGY = 4;
    public static final int OUTPUT_FULL = 5;
    public static final int STRUCTURE = 6;
    public static final int UNLOADED = 7;
    public static final int DISABLED = 8;
    public static final int ASSEMBLY = 9;
    public static final int LOOT_ERROR = 10;
    /**
     * Output slots are 2 through 10; they are shared by FarmOutput, linkOutputs and every face
     * except the top, and canTakeItemThroughFace repeats the same numeric range.
     */
    private static final int[] OUTPUTS = {2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Slot layout, as enforced by canPlaceItem: 0 wheat, 16 carrots and 17 wheat seeds as food; 1,
     * 12, 13 and 14 samples; 11 upgrade module; 15 sample expansion; 2 to 10 output.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(18, ItemStack.EMPTY);
    private final FarmOutput output = new FarmOutput(items, OUTPUTS);
    private final EchoCore core = new EchoCore();
    private final MachineItemLink link = new MachineItemLink();
    /**
     * Position in this array is the sample channel; only channels below sampleCapacity() are used.
     */
    public static final int[] SAMPLES = {1, 12, 13, 14};
    /**
     * Channel at which nextSample starts its search; finish sets it to one past the finished
     * batch's channel so occupied channels take turns.
     */
    private int sampleCursor;
    private int batchSlot;
    private int batchExpansion;
    private int clientOutput;
    /**
     * Food taken out of the food slot when a batch starts; finish clears it, cancelBatch puts it
     * back, and while it is non-empty every sample slot is locked.
     */
    private ItemStack reserved = ItemStack.EMPTY;
    private RanchProfile batch;
    /**
     * Loot rolled when the batch starts, held until finish commits it into the outputs.
     */
    private List<ItemStack> loot = List.of();
    /**
     * Starts true so the first server tick inspects the structure; anything that marks it forces a
     * fresh inspection on the next tick.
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
     * Ticks left after a failed loot roll; while positive, work reports LOOT_ERROR instead of
     * starting a batch.
     */
    private int retry;
    /**
     * Long.MIN_VALUE makes the first comparison against real game time never match, so the first
     * check, tick or receive always runs.
     */
    private long finishChecked = Long.MIN_VALUE;
    private long checked = Long.MIN_VALUE;
    private long lastTick = Long.MIN_VALUE;
    private long lastReceive = Long.MIN_VALUE;
    /**
     * Energy accepted so far in the game tick recorded in lastReceive; receiveFrom caps it at
     * core.inputLimit().
     */
    private long received;
    private long clock;
    /**
     * Game time of the last load; the client interpolation methods measure elapsed ticks from
     * here.
     */
    private long clientAt;
    /**
     * Derived from the position and passed to StructureCheck.due, so machines at different
     * positions can fall due on different ticks.
     */
    private final int inspectionPhase;
    /**
     * Starts as MISSING with no cell until serverTick runs the first real inspection.
     */
    private RanchStructure.Inspection inspection = new RanchStructure.Inspection(RanchStructure.Status.MISSING, null, 0);

    public RanchBlockEntity(BlockPos p, BlockState s) {
        super(RanchBlocks.ENTITY, p, s);
        inspectionPhase = StructureCheck.phase(p);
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
     * Gate for every state change: server side, not being removed, and still the block entity
     * registered at its own position.
     */
    public boolean live() {
        return !removing && !isRemoved() && level instanceof ServerLevel && level.getBlockEntity(worldPosition) == this;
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
     * Tier 0 allows only channel 0; tier 3 allows all four channels.
     */
    public int sampleCapacity() {
        return 1 + expansion();
    }

    /**
     * First pass returns the first usable channel from the cursor whose food slot holds the full
     * cost. Example: cursor 2 with capacity 3 visits 2, 3, 0, 1 and skips 3. The second pass
     * returns any channel holding a sample, so work reports NO_MATTER rather than NO_SAMPLE.
     * Returns -1 when no usable channel holds a sample.
     */
    public int nextSample() {
        for (int n = 0; n < 4; n++) {
            int slot = (sampleCursor + n) % 4;
            if (slot < sampleCapacity()) {
                RanchProfile profile = RanchProfile.sample(items.get(SAMPLES[slot]));
                if (profile != null && items.get(profile.foodSlot).getCount() >= SampleExpansion.cost(profile.matter, expansion())) {
                    return slot;
                }
            }
        }
        for (int n = 0; n < 4; n++) {
            int slot = (sampleCursor + n) % 4;
            if (slot < sampleCapacity() && RanchProfile.sample(items.get(SAMPLES[slot])) != null) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * A running batch takes precedence over the next candidate, so the menu and renderer show what
     * is actually being produced.
     */
    public RanchProfile profile() {
        int next = nextSample();
        return batch != null ? batch : next < 0 ? null : RanchProfile.sample(items.get(SAMPLES[next]));
    }

    /**
     * Largest food cost among active channels, never below 1 even when no samples are present.
     */
    public int minimumMatter() {
        int needed = 1;
        for (int n = 0; n < sampleCapacity(); n++) {
            RanchProfile p = RanchProfile.sample(items.get(SAMPLES[n]));
            if (p != null) {
                needed = Math.max(needed, SampleExpansion.cost(p.matter, expansion()));
            }
        }
        return needed;
    }

    /**
     * A non-empty stack must be an expansion (tier above 0). Channel n is usable only while n <=
     * tier, so the loop refuses a change that would strand a sample. Example: removing the
     * expansion (tier 0) while slot 12 (channel 1) is filled returns false.
     */
    public boolean canChangeExpansion(ItemStack stack) {
        int tier = SampleExpansion.tier(stack);
        if (!stack.isEmpty() && tier == 0) {
            return false;
        }
        for (int n = tier + 1; n < 4; n++) {
            if (!items.get(SAMPLES[n]).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps an inventory slot to its channel; for example 13 gives 2, and non-sample slots give -1.
     */
    public static int sampleChannel(int index) {
        for (int n = 0; n < 4; n++) {
            if (SAMPLES[n] == index) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Besides channel and reserve checks, profiles are compared by identity, which rejects a
     * second copy of the same profile in another sample slot.
     */
    private boolean acceptsSample(int index, ItemStack stack) {
        int channel = sampleChannel(index);
        if (channel < 0 || channel >= sampleCapacity() || !reserved.isEmpty() || RanchProfile.sample(stack) == null) {
            return false;
        }
        for (int n : SAMPLES) {
            if (n != index && RanchProfile.sample(items.get(n)) == RanchProfile.sample(stack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies are returned so callers cannot change the reserve or the pending loot in place.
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
     * Work needs both a valid structure and a completed assembly count; validStructure alone only
     * means it could be assembled.
     */
    public boolean formed() {
        return validStructure() && assembly == RanchLayout.ASSEMBLY_TICKS;
    }

    public RanchStructure.Inspection inspection() {
        return inspection;
    }

    public void invalidateStructure() {
        dirty = true;
        sync();
    }

    /**
     * Only turns commissioning on; serverTick does the per-tick charging. At least one step's cost
     * must already be stored.
     */
    public boolean startAssembly() {
        if (!live() || !validStructure() || assembly == RanchLayout.ASSEMBLY_TICKS || energy().stored() < RanchLayout.ASSEMBLY_COST) {
            return false;
        }
        commissioning = true;
        setChanged();
        sync();
        return true;
    }

    public boolean toggle() {
        if (!live()) {
            return false;
        }
        enabled = !enabled;
        setChanged();
        sync();
        return true;
    }

    /**
     * Returns the reserved food into a copy of the inventory first, so a failure leaves the real
     * slots untouched. It then drops the batch and its loot, and disables the machine.
     */
    public boolean cancelBatch() {
        if (!live() || reserved.isEmpty()) {
            return false;
        }
        NonNullList<ItemStack> next = copyItems();
        ItemStack rest = reserved.copy();
        // The batch's food slot is tried first. If there is no batch, the food slot of the reserved
        // item is tried first.
        int[] places = {batch == null ? (reserved.is(Items.CARROT) ? 16 : reserved.is(Items.WHEAT_SEEDS) ? 17 : 0) : batch.foodSlot, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int i : places) {
            ItemStack s = next.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, rest)) {
                // Moves only what fits. Example: 10 reserved onto a stack of 60 out of 64 moves 4
                // and leaves 6.
                int n = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                rest.shrink(n);
            }
        }
        // The whole remainder goes into the first empty slot in `places` order.
        for (int i : places) {
            if (!rest.isEmpty() && next.get(i).isEmpty()) {
                next.set(i, rest);
                rest = ItemStack.EMPTY;
            }
        }
        // There is not enough room for all the food, so nothing has been written and the batch
        // stays.
        if (!rest.isEmpty()) {
            return false;
        }
        // Only slots in `places` can differ from the copy, so only those are written back.
        for (int i : places) {
            items.set(i, next.get(i));
        }
        reserved = ItemStack.EMPTY;
        batch = null;
        loot = List.of();
        core.complete();
        // The machine is left disabled so it does not immediately start another batch with the
        // returned food.
        enabled = false;
        status = DISABLED;
        setChanged();
        sync();
        return true;
    }

    /**
     * Accepted energy is capped per game tick: the counter resets when time advances. Example:
     * with an input limit of 1000 and 600 taken, a second call in the same tick can move at most
     * 400. A negative budget yields 0.
     */
    @Override
    public long receiveFrom(EnergyBuffer source, long budget) {
        if (!live() || budget < 0) {
            return 0;
        }
        long now = level.getGameTime();
        if (lastReceive != now) {
            lastReceive = now;
            received = 0;
        }
        long n = EnergyTransfer.move(source, energy(), Math.min(budget, core.inputLimit() - received));
        received += n;
        // Marks the block entity changed for saving without sending a client update.
        if (n > 0) {
            level.blockEntityChanged(worldPosition);
        }
        return n;
    }

    private NonNullList<ItemStack> copyItems() {
        NonNullList<ItemStack> next = NonNullList.withSize(18, ItemStack.EMPTY);
        for (int n = 0; n < 18; n++) {
            next.set(n, items.get(n).copy());
        }
        return next;
    }

    /**
     * Re-inspects unless an inspection already ran this tick and nothing has dirtied it. An
     * incomplete structure marks the entity dirty so serverTick re-inspects. A full output keeps
     * the batch pending so it can be retried next tick.
     */
    private boolean finish() {
        RanchStructure.Inspection check = finishChecked == level.getGameTime() && !dirty ? inspection : RanchStructure.inspect(this);
        finishChecked = level.getGameTime();
        inspection = check;
        if (!check.complete()) {
            inspection = check;
            valid = false;
            dirty = true;
            status = check.status() == RanchStructure.Status.UNLOADED ? UNLOADED : STRUCTURE;
            return false;
        }
        if (!output.canFit(loot)) {
            status = OUTPUT_FULL;
            return false;
        }
        // commit follows the canFit check in the same call, with `loot` unchanged in between.
        output.commit();
        sampleCursor = (batchSlot + 1) % 4;
        lastYield = loot.stream().mapToInt(ItemStack::getCount).sum();
        // The counter saturates: at Integer.MAX_VALUE, min gives MAX_VALUE - 1 and adding 1
        // returns to MAX_VALUE without wrapping.
        completed = Math.min(Integer.MAX_VALUE - 1, completed) + 1;
        reserved = ItemStack.EMPTY;
        batch = null;
        loot = List.of();
        core.complete();
        status = IDLE;
        setChanged();
        return true;
    }

    /**
     * Checks run in a fixed order: formed structure, enabled and unpowered, then batch start
     * conditions, then one core tick. `status` records the first condition that failed; the result
     * is true only when the core advanced.
     */
    private boolean work() {
        if (!formed()) {
            // A valid but unassembled structure reports ASSEMBLY; an invalid one reports STRUCTURE
            // unless part of it is unloaded.
            status = inspection.status() == RanchStructure.Status.UNLOADED ? UNLOADED : validStructure() ? ASSEMBLY : STRUCTURE;
            return false;
        }
        // Any redstone signal at the controller disables work, the same as toggling it off.
        if (!enabled || level.hasNeighborSignal(worldPosition)) {
            status = DISABLED;
            return false;
        }

        if (batch == null) {
            // Reserved food without a batch happens when loadAdditional discards an invalid batch
            // but keeps the food; it blocks new batches until cancelBatch returns it.
            if (!reserved.isEmpty() || retry > 0) {
                status = LOOT_ERROR;
                return false;
            }

            int selected = nextSample();
            RanchProfile p = selected < 0 ? null : RanchProfile.sample(items.get(SAMPLES[selected]));
            if (p == null) {
                status = NO_SAMPLE;
                return false;
            }

            // The food slot must hold the profile's food item in at least the expansion-scaled
            // amount.
            if (!items.get(p.foodSlot).is(p.food) || items.get(p.foodSlot).getCount() < SampleExpansion.cost(p.matter, expansion())) {
                status = NO_MATTER;
                return false;
            }

            // Coarse check that at least one output slot is not full; the exact fit is checked
            // after rolling.
            boolean space = false;
            for (int i : OUTPUTS) {
                if (items.get(i).isEmpty() || items.get(i).getCount() < items.get(i).getMaxStackSize()) {
                    space = true;
                    break;
                }
            }
            if (!space) {
                status = OUTPUT_FULL;
                return false;
            }

            // Requires one tick's share of the cycle cost. Example: a configured cost of 2000 over
            // 100 ticks needs at least 20 stored.
            if (energy().stored() < core.configuredCost(SampleExpansion.cost(p.energy, expansion())) / core.configuredTicks(p.ticks)) {
                status = NO_ENERGY;
                return false;
            }

            // Loot is rolled at the position three blocks behind the facing direction.
            Optional<List<ItemStack>> rolled = RanchLoot.roll((ServerLevel) level, worldPosition.relative(facing().getOpposite(), 3), p);
            if (rolled.isEmpty()) {
                status = LOOT_ERROR;
                // A failed roll waits 100 ticks, counted down in serverTick, before another
                // attempt.
                retry = 100;
                return false;
            }

            int tier = expansion();
            // If the core refuses to begin, no state has changed yet, so no food, loot or batch is
            // committed.
            if (!core.begin(SampleExpansion.cost(p.energy, tier), p.ticks)) {
                return false;
            }

            // Batch state is written only after core.begin succeeds, so food is never reserved for
            // a cycle that did not start.
            loot = rolled.get();
            reserved = ContainerHelper.removeItem(items, p.foodSlot, SampleExpansion.cost(p.matter, tier));
            batch = p;
            batchSlot = selected;
            batchExpansion = tier;
            setChanged();
        }

        // A batch that is already ready, for example one restored at full progress, goes straight
        // to finish without another tick.
        if (core.ready()) {
            return finish();
        }

        // Checked before core.tick so energy is not spent while the loot has nowhere to go.
        if (!output.canFit(loot)) {
            status = OUTPUT_FULL;
            return false;
        }

        if (!core.tick()) {
            status = NO_ENERGY;
            return false;
        }

        status = WORKING;
        clock++;
        level.blockEntityChanged(worldPosition);
        // Finishing in the same tick as the last progress step avoids an idle tick; finish's
        // result does not change the true return.
        if (core.ready()) {
            finish();
        }
        return true;
    }

    /**
     * Runs at most once per game tick through lastTick. Order matters: structure inspection,
     * assembly charging, link tick, work loop, ACTIVE block state, then sync.
     */
    public static void serverTick(Level l, BlockPos p, BlockState s, RanchBlockEntity root) {
        if (!root.live()) {
            return;
        }

        if (root.lastTick == l.getGameTime()) {
            return;
        }
        root.lastTick = l.getGameTime();

        boolean before = root.valid;
        boolean wasCharging = root.charging;
        int oldStatus = root.status;

        if (root.retry > 0) {
            root.retry--;
        }

        // Reinspects when dirty or when the staggered schedule falls due. A valid structure is
        // bound when needed; an invalid one is unbound unless the failure is UNLOADED, so unloaded
        // chunks do not tear down the binding.
        if (root.dirty || StructureCheck.due(l.getGameTime(), root.checked, root.inspectionPhase)) {
            root.inspection = RanchStructure.inspect(root);
            root.valid = root.inspection.complete();
            root.dirty = false;
            root.checked = l.getGameTime();
            if (root.valid) {
                if (root.inspection.needsBinding()) {
                    RanchStructure.bind(root, root.assembly > 0);
                }
            } else if (root.inspection.status() != RanchStructure.Status.UNLOADED) {
                RanchStructure.unbind(root);
            }
        }

        root.charging = false;
        // Each assembly step first simulates extracting ASSEMBLY_COST, then extracts it for real.
        // The first step binds the structure, and the last step ends commissioning and charging.
        if (root.valid && root.commissioning && root.assembly < RanchLayout.ASSEMBLY_TICKS && root.energy().extract(RanchLayout.ASSEMBLY_COST, true) == RanchLayout.ASSEMBLY_COST) {
            root.energy().extract(RanchLayout.ASSEMBLY_COST, false);
            root.assembly++;
            root.charging = true;
            if (root.assembly == 1) {
                RanchStructure.bind(root, true);
            }
            if (root.assembly == RanchLayout.ASSEMBLY_TICKS) {
                root.commissioning = false;
                root.charging = false;
            }
            root.setChanged();
        }

        root.link.tick(root);

        // A level 5 speed upgrade may run several batches in one tick, within the shared work budget.
        boolean active = false;
        int allowance = root.core.upgrade().is(MachineUpgrade.SPEED) && root.core.upgrade().level() == 5
                ? BulkWorkBudget.claim(l, p)
                : 1;
        // Extra iterations run only after a batch finished this tick with the core idle and the
        // completed count raised; any failure or a still-running core ends the loop. The link
        // refills between iterations.
        try (VirtualLoot lootScope = VirtualLoot.batch(allowance > 1)) {
            for (int op = 0; op < allowance; op++) {
                if (op > 0) {
                    root.link.refillBatch(root);
                }
                int beforeCompleted = root.completed();
                boolean worked = root.work();
                active |= worked;
                if (!worked || root.core.running() || root.completed() == beforeCompleted) {
                    break;
                }
            }
        }

        BlockState state = root.getBlockState();
        // The block state is written only when ACTIVE actually changes, avoiding a block update
        // every tick.
        if (state.getValue(AssemblerBlock.ACTIVE) != active) {
            l.setBlock(p, state.setValue(AssemblerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }

        // Besides real changes, clients get an update every 10 ticks, or every 4 while charging.
        // These match the 10- and 4-tick caps in clientClock and clientAssembly.
        if (before != root.valid
                || wasCharging != root.charging
                || oldStatus != root.status
                || l.getGameTime() % 10 == 0
                || (root.charging && l.getGameTime() % 4 == 0)) {
            root.sync();
        }
    }

    /**
     * The module can be removed only when the core accepts switching to no upgrade.
     */
    public boolean canRemoveModule() {
        return core.canChange(MachineUpgrade.NONE);
    }

    @Override
    public int getContainerSize() {
        return 18;
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int n) {
        return n >= 0 && n < 18 ? items.get(n) : ItemStack.EMPTY;
    }

    /**
     * Output slots fall to the last branch and are refused, since it requires slot 11. The
     * expansion slot needs a real expansion here, while setItem also accepts an empty stack.
     */
    @Override
    public boolean canPlaceItem(int n, ItemStack s) {
        return n == 0 ? s.is(Items.WHEAT)
                : n == 16 ? s.is(Items.CARROT)
                : n == 17 ? s.is(Items.WHEAT_SEEDS)
                : sampleChannel(n) >= 0 ? acceptsSample(n, s)
                : n == 15 ? canChangeExpansion(s) && SampleExpansion.tier(s) > 0
                : n == 11 && MachineUpgrades.fromStack(s) != MachineUpgrade.NONE && core.canChange(MachineUpgrades.fromStack(s));
    }

    /**
     * Applies the same per-slot rules as canPlaceItem, but still accepts empty stacks where
     * removal is allowed. Samples, the module and the expansion are stored as a single item; other
     * slots are capped at the stack's maximum size.
     */
    @Override
    public void setItem(int n, ItemStack s) {
        if (n < 0 || n >= 18) {
            return;
        }
        int channel = sampleChannel(n);
        if (channel >= 0 && (!reserved.isEmpty() || (!s.isEmpty() && !acceptsSample(n, s)))) {
            return;
        }
        if ((n == 0 || n == 16 || n == 17) && !s.isEmpty() && !canPlaceItem(n, s)) {
            return;
        }
        if (n == 15 && !canChangeExpansion(s)) {
            return;
        }
        // core.change is reached only for an empty stack or a recognised upgrade; if it refuses,
        // the slot is left as it was.
        if (n == 11 && ((!s.isEmpty() && MachineUpgrades.fromStack(s) == MachineUpgrade.NONE)
                || !core.change(MachineUpgrades.fromStack(s)))) {
            return;
        }
        items.set(n, s.isEmpty() ? ItemStack.EMPTY
                : s.copyWithCount(Math.min(s.getCount(), channel < 0 && n != 11 && n != 15 ? s.getMaxStackSize() : 1)));
        setChanged();
    }

    /**
     * Sample slots are locked while food is reserved. The expansion can only be removed when no
     * sample would be stranded, and the module only when the core allows it.
     */
    @Override
    public ItemStack removeItem(int n, int count) {
        if (n < 0 || n >= 18 || (sampleChannel(n) >= 0 && !reserved.isEmpty())
                || (n == 15 && !canChangeExpansion(ItemStack.EMPTY)) || (n == 11 && !canRemoveModule())) {
            return ItemStack.EMPTY;
        }
        ItemStack s = ContainerHelper.removeItem(items, n, count);
        // After taking from the module slot, the core is updated to whatever remains there.
        if (n == 11) {
            core.change(MachineUpgrades.fromStack(items.get(n)));
        }
        if (!s.isEmpty()) {
            setChanged();
        }
        return s;
    }

    /**
     * Removes up to 64 through removeItem, so the same slot locks apply.
     */
    @Override
    public ItemStack removeItemNoUpdate(int n) {
        return removeItem(n, 64);
    }

    /**
     * Goes through removeItem, so locked slots keep their contents.
     */
    public void clearContent() {
        for (int n = 0; n < 18; n++) {
            removeItem(n, 64);
        }
    }

    @Override
    public boolean stillValid(Player p) {
        return live() && Container.stillValidBlockEntity(this, p);
    }

    /**
     * The top face exposes only the three food slots; every other face exposes only the outputs.
     */
    public int[] getSlotsForFace(Direction face) {
        return face == Direction.UP ? new int[]{0, 16, 17} : OUTPUTS.clone();
    }

    public boolean canPlaceItemThroughFace(int n, ItemStack s, Direction d) {
        return (n == 0 || n == 16 || n == 17) && canPlaceItem(n, s);
    }

    public boolean canTakeItemThroughFace(int n, ItemStack s, Direction d) {
        return n >= 2 && n <= 10;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.renrovel.quantum_ranch");
    }

    public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
        return new RanchMenu(id, inv, this);
    }

    /**
     * A read-only view of 30 values. Values that can exceed 16 bits are split into a low and a
     * high half. Example: 100000 stored energy gives 34464 at index 0 and 1 at index 1.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int n) {
                RanchProfile p = profile();
                RanchLayout.Cell c = inspection.cell();
                // Position of the cell the inspection reports, or the controller itself when there
                // is none.
                BlockPos at = c == null ? worldPosition : RanchLayout.position(worldPosition, facing(), c);
                return switch (n) {
                    case 0 ->
                        (int) energy().stored() & 65_535;
                    case 1 ->
                        (int) (energy().stored() >>> 16);
                    case 2 ->
                        (int) energy().capacity() & 65_535;
                    case 3 ->
                        (int) (energy().capacity() >>> 16);
                    case 4 ->
                        status;
                    case 5 ->
                        assembly;
                    case 6 ->
                        inspection.status().ordinal();
                    case 7 ->
                        enabled ? 1 : 0;
                    case 8 ->
                        p == null ? 0 : p.id();
                    case 9 ->
                        core.progress();
                    case 10 ->
                        core.running() ? core.duration() : p == null ? 0 : core.configuredTicks(p.ticks);
                    case 11 ->
                        (core.running() ? core.total() : p == null ? 0 : core.configuredCost(SampleExpansion.cost(p.energy, expansion()))) & 65_535;
                    case 12 ->
                        (core.running() ? core.total() : p == null ? 0 : core.configuredCost(SampleExpansion.cost(p.energy, expansion()))) >>> 16;
                    case 13 ->
                        p == null ? 0 : core.running() ? reserved.getCount() : SampleExpansion.cost(p.matter, expansion());
                    case 14 ->
                        lastYield;
                    case 15 ->
                        completed & 65_535;
                    case 16 ->
                        completed >>> 16;
                    case 17 ->
                        core.upgrade().id();
                    case 18 ->
                        validStructure() ? 1 : 0;
                    // 65535 marks food that is reserved without a batch, which otherwise reads as
                    // 0.
                    case 19 ->
                        reserved.isEmpty() ? 0 : batch == null ? 65_535 : batch.id();
                    case 20 ->
                        at.getX() & 65_535;
                    case 21 ->
                        at.getX() >>> 16;
                    case 22 ->
                        at.getY() & 65_535;
                    case 23 ->
                        at.getY() >>> 16;
                    case 24 ->
                        at.getZ() & 65_535;
                    case 25 ->
                        at.getZ() >>> 16;
                    case 26 ->
                        core.spent() & 65_535;
                    case 27 ->
                        core.spent() >>> 16;
                    case 28 ->
                        sampleCapacity();
                    case 29 ->
                        expansion();
                    default ->
                        0;
                };
            }

            // Writes are ignored, so a menu cannot change machine state through this data.
            @Override
            public void set(int n, int v) {
            }

            @Override
            public int getCount() {
                return 30;
            }
        };
    }

    /**
     * The client shows the item id received in the update tag; the server shows one item from the
     * first non-empty output slot.
     */
    public ItemStack renderOutput() {
        if (level != null && level.isClientSide()) {
            return clientOutput == 0 ? ItemStack.EMPTY
                    : new ItemStack(BuiltInRegistries.ITEM.byId(clientOutput));
        }
        for (int n : OUTPUTS) {
            if (!items.get(n).isEmpty()) {
                return items.get(n).copyWithCount(1);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Adds ticks since the last sync, capped at 4, plus the partial tick, so charging looks smooth
     * between the 4-tick syncs.
     */
    public double clientAssembly(float p) {
        return assembly + (charging && level != null ? Math.clamp(level.getGameTime() - clientAt, 0, 4) + p : 0);
    }

    /**
     * Like clientAssembly, but capped at 10 ticks to match the periodic sync, and only while the
     * block state is ACTIVE.
     */
    public double clientClock(float p) {
        return clock + (level != null && getBlockState().getValue(AssemblerBlock.ACTIVE)
                ? Math.clamp(level.getGameTime() - clientAt, 0, 10) + p : 0);
    }

    public int renderModule() {
        return level != null && level.isClientSide() ? clientModule : core.upgrade().id();
    }

    public int renderProfile() {
        RanchProfile p = profile();
        return level != null && level.isClientSide() ? clientProfile : p == null ? 0 : p.id();
    }

    /**
     * Only a live server-side entity sends updates, so clients and removed entities never send.
     */
    private void sync() {
        if (live()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * The batch is saved as its profile id plus the reserved food, loot and core cycle numbers,
     * which loadAdditional checks before restoring.
     */
    @Override
    protected void saveAdditional(ValueOutput o) {
        super.saveAdditional(o);
        ContainerHelper.saveAllItems(o, items);
        link.save(o);
        o.putLong("energy", energy().stored());
        o.putInt("assembly", assembly);
        o.putBoolean("commissioning", commissioning);
        o.putBoolean("enabled", enabled);
        o.putLong("clock", clock);
        o.putInt("sample_cursor", sampleCursor);
        o.putInt("batch_slot", batchSlot);
        o.putInt("batch_expansion", batchExpansion);
        o.putInt("batch", batch == null ? 0 : batch.id());
        o.store("reserved", ItemStack.OPTIONAL_CODEC, reserved);
        o.store("loot", ItemStack.CODEC.listOf(), loot);
        o.putBoolean("rolled", batch != null);
        o.putInt("progress", core.progress());
        o.putInt("cost", core.total());
        o.putInt("duration", core.duration());
        o.putInt("completed", completed);
        o.putInt("last_yield", lastYield);
    }

    /**
     * Update tags from getUpdateTag carry `render_only` and take the short branch, which keeps the
     * inventory intact. A full load clamps the counters and validates any saved batch. It then
     * resets the transient flags, so the first tick re-inspects the structure.
     */
    @Override
    protected void loadAdditional(ValueInput i) {
        super.loadAdditional(i);
        assembly = Math.clamp(i.getIntOr("assembly", 0), 0, RanchLayout.ASSEMBLY_TICKS);
        clock = Math.max(0L, i.getLongOr("clock", 0L));
        // Resets the interpolation baseline so client animation starts again from the freshly
        // loaded values.
        clientAt = level == null ? 0L : level.getGameTime();
        if (i.getBooleanOr("render_only", false)) {
            clientOutput = i.getIntOr("output", 0);
            valid = i.getBooleanOr("valid", false);
            dirty = false;
            charging = i.getBooleanOr("charging", false);
            clientModule = i.getIntOr("module", 0);
            clientProfile = i.getIntOr("profile", 0);
            return;
        }
        sampleCursor = Math.clamp(i.getIntOr("sample_cursor", 0), 0, 3);
        batchSlot = Math.clamp(i.getIntOr("batch_slot", 0), 0, 3);
        batchExpansion = Math.clamp(i.getIntOr("batch_expansion", 0), 0, 3);
        items.clear();
        ContainerHelper.loadAllItems(i, items);
        link.load(i);
        batch = RanchProfile.byId(i.getIntOr("batch", 0));
        reserved = i.read("reserved", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        loot = i.read("loot", ItemStack.CODEC.listOf()).orElse(List.of());
        int cost = i.getIntOr("cost", 0);
        int duration = i.getIntOr("duration", 0);
        // The batch is dropped if the reserved food does not match its item and expansion-scaled
        // amount, if it was never rolled, if there are more than 64 loot stacks, or if the saved
        // cost and duration are not a valid cycle.
        if (batch != null && (!reserved.is(batch.food) || reserved.getCount() != SampleExpansion.cost(batch.matter, batchExpansion) || !i.getBooleanOr("rolled", false)
                || loot.size() > 64 || !UpgradeStats.validCycle(SampleExpansion.cost(batch.energy, batchExpansion), batch.ticks, cost, duration))) {
            batch = null;
        }
        // Without a valid batch, the core is restored with zero cost and duration, so no cycle
        // resumes.
        core.restore(i.getLongOr("energy", 0L), MachineUpgrades.fromStack(items.get(11)), i.getIntOr("progress", 0), batch == null ? 0 : cost, batch == null ? 0 : duration);
        commissioning = i.getBooleanOr("commissioning", false);
        enabled = i.getBooleanOr("enabled", true);
        completed = Math.max(0, i.getIntOr("completed", 0));
        lastYield = Math.clamp(i.getIntOr("last_yield", 0), 0, 4096);
        dirty = true;
        removing = false;
        charging = false;
        valid = false;
        lastReceive = Long.MIN_VALUE;
        checked = Long.MIN_VALUE;
        lastTick = Long.MIN_VALUE;
        received = 0;
        retry = 0;
    }

    /**
     * Sends only render fields, flagged `render_only` so loadAdditional takes the short branch on
     * the client; the inventory is not sent.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider l) {
        CompoundTag t = new CompoundTag();
        t.putBoolean("render_only", true);
        ItemStack output = renderOutput();
        t.putInt("output", output.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(output.getItem()));
        t.putInt("assembly", assembly);
        t.putLong("clock", clock);
        t.putBoolean("valid", validStructure());
        t.putBoolean("charging", charging);
        t.putInt("module", core.upgrade().id());
        RanchProfile p = profile();
        t.putInt("profile", p == null ? 0 : p.id());
        return t;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Skips the work when it was already done, or when another block entity now holds the
     * position. Otherwise it closes any open menus for this machine, unbinds the structure, and
     * drops every slot plus the reserved food at the block centre.
     */
    @Override
    public void preRemoveSideEffects(BlockPos p, BlockState old) {
        if (removing || (level != null && level.getBlockEntity(p) != null && level.getBlockEntity(p) != this)) {
            return;
        }
        removing = true;
        if (level instanceof ServerLevel) {
            for (Player player : level.players()) {
                if (player instanceof ServerPlayer sp
                        && ((sp.containerMenu instanceof RanchMenu m && m.references(this))
                        || (sp.containerMenu instanceof MachineLinkSettingsMenu settings && settings.references(this)))) {
                    sp.closeContainer();
                }
            }
            RanchStructure.unbind(this);
            for (int n = 0; n < 18; n++) {
                // Each slot is emptied as it is dropped, so the items cannot be dropped a second
                // time.
                ItemStack s = items.set(n, ItemStack.EMPTY);
                if (!s.isEmpty()) {
                    Containers.dropItemStack(level, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, s);
                }
            }
            if (!reserved.isEmpty()) {
                Containers.dropItemStack(level, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, reserved);
                reserved = ItemStack.EMPTY;
            }
        }
        // The batch is cleared on both sides, so the core never completes a cycle whose food has
        // already been dropped.
        batch = null;
        loot = List.of();
        core.complete();
        super.preRemoveSideEffects(p, old);
    }
}
