/*
 * Turns a recipe's worth of matter from slot 0 into one bucket of lava per finished cycle. Each
 * tick, `tick` first turns an empty bucket in slot 1 into a lava bucket, lets the item link act,
 * then runs one or more batches: reserve matter, advance the `MagmaCore` on stored energy, insert
 * lava, and record a status code. Energy arrives through `receiveFrom`, capped per game tick by
 * the core's input limit. Upgrade stacks in slots 2–4 are mirrored into the core, and a change is
 * refused when it would shrink the tank below the lava it holds. The server saves full state,
 * while clients receive only a `render_only` tag with capacity, lava amount and animation phase.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.base.SingleFluidStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelReceiver;

/** Machine that turns matter into lava, one bucket per finished cycle. */
public final class MagmaBlockEntity extends BlockEntity
        implements WorldlyContainer, MenuProvider, RenroVelReceiver, LinkedMachine {
    /** One bucket of lava in droplets, produced per cycle. */
    public static final long B = 81_000L;
    /**
     * Matches the 23 indices, 0 through 22, answered by `menuData`.
     */
    public static final int DATA_COUNT = 23;

    /**
     * Owns the energy buffer, cycle progress and installed upgrades; `energy()` and the upgrade
     * slots delegate to it.
     */
    private final MagmaCore core = new MagmaCore();
    /**
     * Slot 0 holds matter, slot 1 holds a bucket, and slots 2–4 hold upgrade modules.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private final MachineItemLink link = new MachineItemLink();
    /**
     * Matter split off slot 0 when a cycle starts; it stays here until that cycle's lava is
     * inserted. Loading discards it unless its count equals the recipe's matter.
     */
    private ItemStack reserved = ItemStack.EMPTY;
    /**
     * Recipe id of `reserved`; it is reset to 0 whenever the reserve is cleared.
     */
    private int recipe;
    /**
     * Tick outcome: 0 disabled or powered by redstone, 1 working, 2 missing or too little matter,
     * 3 no room for a bucket, 4 enough matter but the cycle cannot run.
     */
    private int status;
    /**
     * Starts at -1, which no signal equals, so the first live `setChanged` always notifies
     * comparators.
     */
    private int lastSignal = -1;
    private boolean enabled = true;
    /**
     * Set by `preRemoveSideEffects`; it makes `live()` false before the entity is actually
     * removed.
     */
    private boolean removed;
    /**
     * Raised by lava commits and block state changes, then consumed at the end of `tick` by one
     * `sync()`.
     */
    private boolean syncNeeded;
    /**
     * Client-side tank size taken from the update tag, since the client does not compute it from
     * upgrades.
     */
    private long renderCapacity = 4L * B;
    /**
     * `lastReceive` and `received` track energy taken in the current game tick. `MIN_VALUE` forces
     * a reset on the first call after a load.
     */
    private long lastReceive = Long.MIN_VALUE;
    private long received;
    /**
     * Counts the ticks in which any batch did work; it is synced to the client for animation.
     */
    private long phase;
    /**
     * Client game time at the moment the last render tag arrived; `phase(float)` interpolates from
     * it.
     */
    private long clientAt;

    /**
     * Capacity follows the upgrades each time it is asked. Only lava may be inserted, and both
     * directions are refused unless the entity is live.
     */
    private final SingleFluidStorage lava = new SingleFluidStorage() {
        @Override protected long getCapacity(FluidVariant resource) { return fluidCapacity(); }
        @Override protected boolean canInsert(FluidVariant resource) {
            return live() && resource.equals(FluidVariant.of(Fluids.LAVA));
        }
        @Override protected boolean canExtract(FluidVariant resource) { return live(); }
        // Runs only after an outer transaction commits, so comparator output and clients update
        // once per real change.
        @Override protected void onFinalCommit() {
            setChanged();
            syncNeeded = true;
        }
    };
    /**
     * `port()` hands out this wrapper rather than `lava` itself, with the same `live` gate.
     */
    private final FluidPort outlet = new FluidPort(lava, false, true, this::live);

    public MagmaBlockEntity(BlockPos pos, BlockState state) {
        super(MagmaMachines.ENTITY, pos, state);
    }

    public MagmaCore core() { return core; }
    public SingleFluidStorage lava() { return lava; }
    public Storage<FluidVariant> port() { return outlet; }
    public boolean enabled() { return enabled; }
    public int status() { return status; }
    /**
     * Returns a copy so callers cannot change the stored reserve.
     */
    public ItemStack reserved() { return reserved.copy(); }

    @Override
    public MachineItemLink itemLink() { return link; }

    @Override
    public int[] linkOutputs() {
        // The link sees slot 1 as an output only while it holds a filled lava bucket.
        return items.get(1).is(Items.LAVA_BUCKET) ? new int[] { 1 } : new int[0];
    }

    @Override
    public EnergyBuffer energy() { return core.energy(); }

    /**
     * Guards every mutation path: it requires the server side, a loaded chunk, no removal flag,
     * and this object still being the block entity at its position.
     */
    public boolean live() {
        return level != null
                && !level.isClientSide()
                && !isRemoved()
                && !removed
                && level.hasChunkAt(worldPosition)
                && level.getBlockEntity(worldPosition) == this;
    }

    /**
     * On the server the size is four buckets times `UpgradeStats.capacity` of the capacity level.
     * For example, a factor of 2 gives 8 × 81,000 = 648,000 droplets.
     */
    public long fluidCapacity() {
        return level != null && level.isClientSide()
                ? renderCapacity
                : B * 4L * UpgradeStats.capacity(core.level(MachineUpgrade.CAPACITY));
    }

    /**
     * Uses the reserve's recipe while a cycle is pending, otherwise slot 0's recipe, and reports
     * 32 when neither matches a recipe.
     */
    public int minimumMatter() {
        MagmaRecipe valid = MagmaMachines.recipe(reserved.isEmpty() ? items.get(0) : reserved);
        return valid == null ? 32 : valid.matter;
    }

    public void toggle() {
        enabled = !enabled;
        setChanged();
        sync();
    }

    /**
     * True while breaking the machine would lose anything: items, reserve, energy, lava or
     * progress.
     */
    public boolean hasContents() {
        return !isEmpty()
                || !reserved.isEmpty()
                || energy().stored() > 0
                || lava.amount > 0
                || core.progress() > 0;
    }

    /**
     * Needs a whole free bucket. With capacity 324,000 and 243,001 stored, only 80,999 droplets
     * are free, so the answer is false.
     */
    private boolean room() {
        return fluidCapacity() - lava.amount >= B;
    }

    /**
     * Every check happens before the split, so a refused start leaves slot 0 untouched.
     */
    private boolean start() {
        MagmaRecipe valid = MagmaMachines.recipe(items.get(0));
        if (valid == null
                || items.get(0).getCount() < valid.matter
                || !room()
                // A whole quantum batch must be prepaid before matter
                // leaves the input inventory.
                || energy().stored() < core.configuredCost(valid.id())) {
            return false;
        }
        // `split` shrinks the stack in slot 0 in place and returns the removed matter.
        reserved = items.get(0).split(valid.matter);
        recipe = valid.id();
        setChanged();
        return true;
    }

    /**
     * Fills only a lone empty bucket. The transaction closes without committing if fewer than `B`
     * droplets come out, so tank and bucket stay unchanged.
     */
    private void service() {
        ItemStack bucket = items.get(1);
        if (!bucket.is(Items.BUCKET) || bucket.getCount() != 1 || lava.amount < B) return;
        try (Transaction tx = Transaction.openOuter()) {
            if (lava.extract(
                    FluidVariant.of(Fluids.LAVA),
                    B,
                    tx) != B) {
                return;
            }
            tx.commit();
        }
        items.set(1, new ItemStack(Items.LAVA_BUCKET));
        setChanged();
    }

    /**
     * Order per tick: drain the tank into slot 1, link transfer, batches, block state, client
     * sync. Nothing runs unless the entity is live.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MagmaBlockEntity machine) {
        if (!machine.live()) return;
        machine.service();
        machine.link.tick(machine);
        boolean worked = false;
        // Only speed level 5 asks `BulkWorkBudget` for extra batches; every other level runs
        // exactly one.
        int batches = machine.core.level(MachineUpgrade.SPEED) == 5
                ? BulkWorkBudget.claim(level, pos)
                : 1;
        for (int batch = 0; batch < batches; batch++) {
            // Later batches refill inputs through the link and empty the tank into a bucket before
            // checking conditions again.
            if (batch > 0) {
                machine.link.refillBatch(machine);
                machine.service();
            }
            if (!machine.enabled || level.hasNeighborSignal(pos)) {
                machine.status = 0;
                break;
            }
            if (!machine.room()) {
                machine.status = 3;
                break;
            }
            // A reserve left from an earlier tick resumes its cycle without taking more matter.
            if (machine.reserved.isEmpty() && !machine.start()) {
                // Room was already checked above, so when the matter is sufficient the refusal
                // comes from the energy prepay and status 4 is reported.
                MagmaRecipe valid = MagmaMachines.recipe(machine.items.get(0));
                machine.status = valid == null
                        || machine.items.get(0).getCount() < valid.matter
                        ? 2
                        : 4;
                break;
            }
            // Returns true only on the tick the cycle finishes.
            boolean cycleComplete = machine.core.tick(machine.recipe, true);
            if (!machine.core.isWorking()) {
                machine.status = 4;
                break;
            }
            worked = true;
            machine.status = 1;
            machine.setChanged();
            // An unfinished cycle ends the tick; only a completed cycle lets the next batch run.
            if (!cycleComplete) break;
            // `room()` was confirmed earlier in this same batch, so a short insert throws instead
            // of silently losing the reserved matter.
            try (Transaction tx = Transaction.openOuter()) {
                if (machine.lava.insert(
                        FluidVariant.of(Fluids.LAVA),
                        B,
                        tx) != B) {
                    throw new IllegalStateException(
                            "Validated lava output lost capacity");
                }
                tx.commit();
            }
            // Clearing the reserve lets the next batch or tick start a fresh cycle.
            machine.reserved = ItemStack.EMPTY;
            machine.recipe = 0;
            machine.setChanged();
        }
        // Increments once per working tick, however many batches ran.
        if (worked) machine.phase++;
        // Mirrors the activity flag and the three module ids into the block state. The block is
        // set only when something differs, and that change also requests a sync.
        BlockState current = machine.getBlockState();
        BlockState next = current
                .setValue(MagmaBlock.ACTIVE, worked)
                .setValue(
                        MagmaBlock.MODULE,
                        machine.core.upgrade(0).id());
        next = next
                .setValue(
                        MagmaBlock.EXTRA_MODULE,
                        machine.core.upgrade(1).id());
        next = next
                .setValue(
                        MagmaBlock.THIRD_MODULE,
                        machine.core.upgrade(2).id());
        if (!current.equals(next)) {
            level.setBlock(pos, next, Block.UPDATE_CLIENTS);
            machine.syncNeeded = true;
        }
        // Besides flagged changes, a working machine syncs every 20 game ticks, which matches the
        // 20-tick clamp in `phase(float)`.
        if (machine.syncNeeded
                || (worked && level.getGameTime() % 20 == 0)) {
            machine.sync();
            machine.syncNeeded = false;
        }
    }

    /**
     * Intake is limited per game tick across all sources. For example, with a limit of 1,000 and
     * 700 already taken this tick, an offer of 500 is cut to 300.
     */
    @Override
    public long receiveFrom(EnergyBuffer source, long available) {
        if (available < 0) {
            throw new IllegalArgumentException("negative budget");
        }
        if (!live()) return 0;
        long now = level.getGameTime();
        if (now != lastReceive) {
            lastReceive = now;
            received = 0;
        }
        long allowed = Math.min(
                available,
                Math.max(0, core.inputLimit() - received));
        long accepted = EnergyTransfer.move(
                source,
                energy(),
                allowed);
        received += accepted;
        if (accepted > 0) {
            setChanged();
        }
        return accepted;
    }

    /**
     * Works out the capacity level after the change. It starts from the requested module and is
     * overwritten by a capacity module in any other slot (the last one found wins). Then it
     * refuses if the stored lava would exceed the resulting tank.
     */
    public boolean canChange(int slot, MachineUpgrade requested) {
        if (slot < 2 || slot >= 5) return false;
        if (!core.canChangeUpgrade(slot - 2, requested)) return false;
        // Removal passes `NONE`, which counts as capacity level 0 unless another slot holds a
        // capacity module.
        int newCapacity = requested.is(MachineUpgrade.CAPACITY)
                ? requested.level()
                : 0;
        for (int updatedSlot = 2; updatedSlot < 5; updatedSlot++) {
            if (updatedSlot != slot) {
                MachineUpgrade module = core.upgrade(updatedSlot - 2);
                if (module.is(MachineUpgrade.CAPACITY)) {
                    newCapacity = module.level();
                }
            }
        }
        return lava.amount <= B * 4L
                * UpgradeStats.capacity(newCapacity);
    }

    public boolean canInstall(int slot, ItemStack stack) {
        MachineUpgrade requested = MachineUpgrades.fromStack(stack);
        return requested != MachineUpgrade.NONE
                && canChange(slot, requested);
    }

    /**
     * Gives 0–15 in proportion to fill. For example, 162,000 of 324,000 gives 15 × 0.5 = 7.5,
     * truncated to 7. `Math.max` keeps a zero capacity from dividing by zero.
     */
    public int signal() {
        return (int) (15 * lava.amount / Math.max(1, fluidCapacity()));
    }

    /**
     * Besides the base bookkeeping, neighbours are notified only when the comparator value
     * actually changes.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        if (live()) {
            int updated = signal();
            if (updated != lastSignal) {
                lastSignal = updated;
                level.updateNeighbourForOutputSignal(
                        worldPosition,
                        getBlockState().getBlock());
            }
        }
    }

    @Override public int getContainerSize() { return 5; }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) {
        return slot >= 0 && slot < 5 ? items.get(slot) : ItemStack.EMPTY;
    }

    /**
     * Upgrade slots keep a single-item copy, and only after the core accepts the change. Slots 0
     * and 1 accept placeable items and also a lava bucket in slot 1, clamped to 64 items or one
     * bucket.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= 5) return;
        if (slot >= 2) {
            MachineUpgrade upgrade = MachineUpgrades.fromStack(stack);
            if ((!stack.isEmpty() && upgrade == MachineUpgrade.NONE)
                    || !canChange(slot, upgrade)
                    || !core.changeUpgrade(slot - 2, upgrade)) {
                return;
            }
            stack = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        } else {
            if (!stack.isEmpty()
                    && !canPlaceItem(slot, stack)
                    && !(slot == 1 && stack.is(Items.LAVA_BUCKET))) {
                return;
            }
            stack = stack.copyWithCount(Math.min(
                    stack.getCount(),
                    slot == 1 ? 1 : 64));
        }
        items.set(slot, stack);
        setChanged();
    }

    /**
     * An upgrade that cannot come out, because the tank would overflow, yields nothing. After a
     * removal the core is updated from what is left in the slot.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot < 0 || slot >= 5 || slot >= 2 && !canChange(slot, MachineUpgrade.NONE)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) {
            if (slot >= 2) {
                core.changeUpgrade(
                        slot - 2,
                        MachineUpgrades.fromStack(items.get(slot)));
            }
            setChanged();
        }
        return removed;
    }

    /**
     * Goes through `removeItem`, so `clearContent` can leave locked upgrades in place.
     */
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 64); }
    @Override public void clearContent() { for (int i = 0; i < 5; i++) removeItemNoUpdate(i); setChanged(); }
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == 0 && MagmaMachines.recipe(stack) != null
                || slot == 1 && stack.is(Items.BUCKET)
                || slot >= 2 && canInstall(slot, stack);
    }
    /**
     * The bottom face reaches only the bucket slot; other faces reach matter and bucket. Upgrade
     * slots are never reachable from a face.
     */
    @Override public int[] getSlotsForFace(Direction face) { return face == Direction.DOWN ? new int[] { 1 } : new int[] { 0, 1 }; }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction face) { return slot < 2 && canPlaceItem(slot, stack); }
    /**
     * Automation can pull out only filled lava buckets, never matter or empty buckets.
     */
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction face) {
        return slot == 1 && stack.is(Items.LAVA_BUCKET);
    }
    @Override public boolean stillValid(Player player) { return live() && Container.stillValidBlockEntity(this, player); }

    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new MagmaMenu(id, inventory, this);
    }

    /**
     * Long values are sent as a low and a high 16-bit half. For example, 324,000 droplets becomes
     * a low half of 0xF1A0 (61,856) and a high half of 4.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int i) {
                return switch (i) {
                    case 0 -> (int) energy().stored() & 0xFFFF;
                    case 1 -> (int) (energy().stored() >>> 16);
                    case 2 -> (int) energy().capacity() & 0xFFFF;
                    case 3 -> (int) (energy().capacity() >>> 16);
                    case 4 -> (int) lava.amount & 0xFFFF;
                    case 5 -> (int) (lava.amount >>> 16);
                    case 6 -> (int) fluidCapacity() & 0xFFFF;
                    case 7 -> (int) (fluidCapacity() >>> 16);
                    case 8 -> core.progress();
                    case 9 -> core.processTicks();
                    case 10 -> status;
                    case 11 -> enabled ? 1 : 0;
                    case 12 -> recipe;
                    case 13 -> reserved.getCount();
                    case 14 -> core.level(MachineUpgrade.SPEED);
                    case 15 -> core.level(MachineUpgrade.EFFICIENCY);
                    case 16 -> core.level(MachineUpgrade.CAPACITY);
                    // Bitmask of removable upgrades: 1 for slot 2, 2 for slot 3 and 4 for slot 4.
                    case 17 -> (canChange(2, MachineUpgrade.NONE) ? 1 : 0)
                            | (canChange(3, MachineUpgrade.NONE) ? 2 : 0)
                            | (canChange(4, MachineUpgrade.NONE) ? 4 : 0);
                    case 18 -> core.configuredTotal(recipe) & 0xFFFF;
                    case 19 -> core.configuredTotal(recipe) >>> 16;
                    case 20 -> core.configuredTicks(recipe);
                    case 21 -> core.cycleTotal() & 0xFFFF;
                    case 22 -> core.cycleTotal() >>> 16;
                    default -> 0;
                };
            }
            // Read-only: the menu cannot write machine state through this.
            @Override public void set(int i, int value) {}
            @Override public int getCount() { return DATA_COUNT; }
        };
    }

    /**
     * Saves the core's cycle parameters next to `progress` so an interrupted cycle resumes with
     * the same ticks, cost and total.
     */
    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        link.save(out);
        lava.writeValue(out.child("lava"));
        out.putLong("energy", energy().stored());
        out.store("reserved", ItemStack.OPTIONAL_CODEC, reserved);
        out.putInt("recipe", recipe);
        out.putInt("progress", core.progress());
        out.putInt("cycle_ticks", core.cycleTicks());
        out.putInt("cycle_cost", core.cycleCost());
        out.putInt("cycle_total", core.cycleTotal());
        out.putBoolean("enabled", enabled);
        out.putLong("phase", phase);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Client update tags carry only render fields, so they must not clear items or core state.
        if (in.getBooleanOr("render_only", false)) {
            renderCapacity = in.getLongOr("fluid_capacity", 4L * B);
            lava.readValue(in.childOrEmpty("lava"));
            phase = in.getLongOr("phase", 0);
            clientAt = level == null ? 0 : level.getGameTime();
            return;
        }
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        recipe = in.getIntOr("recipe", 0);
        reserved = in.read("reserved", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        // A reserve whose recipe or count no longer matches is dropped together with its progress,
        // so matter is never turned into the wrong output.
        MagmaRecipe valid = MagmaRecipe.from(recipe);
        boolean validReserve = valid != null
                && MagmaMachines.recipe(reserved) == valid
                && reserved.getCount() == valid.matter;
        if (!validReserve) {
            reserved = ItemStack.EMPTY;
            recipe = 0;
        }
        core.restoreState(
                in.getLongOr("energy", 0L),
                validReserve ? in.getIntOr("progress", 0) : 0,
                recipe,
                in.getIntOr("cycle_ticks", MagmaCore.TICKS),
                in.getIntOr("cycle_cost", 640),
                MachineUpgrades.fromStack(items.get(2)),
                MachineUpgrades.fromStack(items.get(3)),
                MachineUpgrades.fromStack(items.get(4)),
                in.getIntOr(
                        "cycle_total",
                        MagmaCore.TOTAL));
        // Empties any upgrade slot the core did not accept and trims the rest to one item.
        for (int slot = 2; slot < 5; slot++) {
            items.set(slot, core.upgrade(slot - 2) == MachineUpgrade.NONE
                    ? ItemStack.EMPTY
                    : items.get(slot).copyWithCount(1));
        }
        items.get(0).setCount(Math.min(64, items.get(0).getCount()));
        items.get(1).setCount(Math.min(1, items.get(1).getCount()));
        lava.readValue(in.childOrEmpty("lava"));
        // The clamp runs after `restoreState`, so the tank size reflects the loaded upgrades.
        lava.amount = Math.clamp(lava.amount, 0, fluidCapacity());
        // Any non-lava or zero content becomes a blank tank, keeping variant and amount
        // consistent.
        if (!lava.variant.equals(FluidVariant.of(Fluids.LAVA)) || lava.amount == 0) {
            lava.amount = 0;
            lava.variant = FluidVariant.blank();
        }
        enabled = in.getBooleanOr("enabled", true);
        phase = Math.max(0, in.getLongOr("phase", 0));
        link.load(in);
        // Resets the per-tick intake so a reload cannot inherit the earlier tick's total.
        lastReceive = Long.MIN_VALUE;
        received = 0;
    }

    /**
     * The dropped item carries the saved custom data, and `applyImplicitComponents` reloads it
     * when the block is placed.
     */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        if (level != null) {
            components.set(DataComponents.CUSTOM_DATA, CustomData.of(saveCustomOnly(level.registryAccess())));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        CustomData custom = components.get(DataComponents.CUSTOM_DATA);
        if (custom == null || level == null) return;
        loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), custom.copyTag()));
    }

    /**
     * While the block is active, adds the time since the last render tag (0 to 20 ticks) to the
     * synced phase, so animation keeps moving between syncs.
     */
    public double phase(float partial) {
        return phase + (level != null && getBlockState().getValue(MagmaBlock.ACTIVE)
                ? Math.clamp(level.getGameTime() + partial - clientAt, 0, 20)
                : 0);
    }

    public void sync() {
        if (live()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Sends only what rendering needs; the `render_only` flag sends `loadAdditional` down its
     * short branch.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        out.putBoolean("render_only", true);
        out.putLong("fluid_capacity", fluidCapacity());
        lava.writeValue(out.child("lava"));
        out.putLong("phase", phase);
        return out.buildResult();
    }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    /**
     * Flags removal first, so `live()` turns false and storage access and ticking stop during
     * removal.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) { removed = true; }
}
