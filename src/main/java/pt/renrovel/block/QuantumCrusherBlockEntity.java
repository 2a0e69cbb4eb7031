/*
 * Runs a tiered crushing machine that draws energy through a rate limit and turns input items into
 * results. The result goes to an output slot, and up to three upgrade slots change how the machine
 * works. Each server tick, serverTick pulls items through the item link and asks recipe() for a
 * built-in or registered operation. It then advances the shared CrusherCore and moves finished
 * results into the output, mirroring activity and installed modules into block state. Inventory
 * access keeps the core's upgrade list in step with the upgrade slots. Menus read live status
 * through menuData, and renderers receive a render-only tag that carries just the animation
 * counter.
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.CrusherCore;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.menu.QuantumCrusherMenu;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelReceiver;
import pt.renrovel.recipe.CrushingRecipe;
import pt.renrovel.recipe.QuantumProcessingRecipe;
import pt.renrovel.recipe.RegisteredProcessing;

/** Crushing machine block entity with an input slot, an output slot and tier-dependent upgrade slots. */
public final class QuantumCrusherBlockEntity extends BlockEntity
        implements WorldlyContainer, MenuProvider, RenroVelReceiver, LinkedMachine {
    /**
     * Slot 0 takes recipe input, slot 1 holds results, and slots from 2 upward hold upgrades, with
     * upgrade slot n mapping to core upgrade index n - CONTAINER_SIZE.
     */
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int CONTAINER_SIZE = 2;

    /**
     * Holds energy, progress, current recipe and installed upgrades; most status, persistence and
     * upgrade rules in this class delegate to it.
     */
    private final CrusherCore core;

    private final MachineItemLink itemLink = new MachineItemLink();

    @Override
    public MachineItemLink itemLink() {
        return itemLink;
    }

    private final RegisteredProcessing processing = new RegisteredProcessing(
            QuantumProcessingRecipe.Kind.CRUSHING);
    /**
     * Sized for the two base slots plus three upgrade slots, although getContainerSize exposes
     * only as many upgrade slots as the current tier allows.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(5,
            ItemStack.EMPTY);
    /**
     * Set once removal starts so that energy intake, ticking and comparator updates all stop while
     * the contents are dropped.
     */
    private boolean dismantling;
    /**
     * Starts at -1, which no real 0-15 signal can equal, so the first setChanged on the server
     * always notifies comparators.
     */
    private int lastComparatorSignal = -1;
    /**
     * Together with receivedThisTick, this tracks how much energy has arrived during the current
     * game tick for the input rate limit.
     */
    private long lastReceiveTick = Long.MIN_VALUE;
    private long receivedThisTick;
    private long animationTicks;
    /**
     * The game time of the last render sync or level attachment; clientAnimation interpolates
     * forward from it.
     */
    private long clientAnimationTick;

    /**
     * Values are sent as 16-bit pieces, so energy and capacity are split into low halves (0, 7)
     * and high halves (8, 9); for example, 70000 stored gives index 0 = 4464 and index 8 = 1.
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
                // Indices 10 to 12 report the ids of core upgrade slots 0 to 2.
                case 10, 11, 12 -> core.upgrade(index - 10).id();
                // Indices 13 and 14 give the tick count and cost configured for the current recipe
                // id, as opposed to the live cycle values at indices 4 and 5.
                case 13 -> core.configuredTicks(core.recipeId());
                case 14 -> core.configuredCost(core.recipeId());
                default -> 0;
            };
        }

        // Client writes are ignored; every value is recomputed from the server state on each read.
        @Override
        public void set(int index, int value) {
            // Machine status is authoritative.
        }

        @Override
        public int getCount() {
            return 15;
        }
    };

    public QuantumCrusherBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.QUANTUM_CRUSHER_ENTITY, pos, state);
        // Picks the tier from the block state's TIER property: 2 means industrial, 3 means
        // quantum, and any other value falls back to basic.
        MachineTier tier = switch (state.getValue(QuantumCrusherBlock.TIER)) {
            case 2 -> MachineTier.INDUSTRIAL;
            case 3 -> MachineTier.QUANTUM;
            default -> MachineTier.BASIC;
        };
        core = new CrusherCore(tier);
    }

    public CrusherCore core() {
        return core;
    }

    /** Authoritative server-side status fields exposed to clients through {@link QuantumCrusherMenu}. */
    public ContainerData menuData() {
        return menuData;
    }

    @Override
    public EnergyBuffer energy() {
        return core.energy();
    }

    /** Moves energy from the source buffer into the machine, limited by the per-tick input rate. */
    @Override
    public long receiveFrom(EnergyBuffer source, long budget) {
        // A negative budget is rejected outright rather than treated as zero.
        if (budget < 0) {
            throw new IllegalArgumentException("budget must be non-negative");
        }
        // Refuses energy on the client, while dismantling, after removal, in an unloaded chunk, or
        // when this object is no longer the block entity at its own position.
        if (level != null && level.isClientSide() || dismantling || isRemoved()
                || level != null && (!level.hasChunkAt(worldPosition)
                || level.getBlockEntity(worldPosition) != this)) {
            return 0;
        }
        // The limit resets per game tick; with an input limit of 100, a first call that moves 60
        // leaves 40 for any later call in the same tick.
        long rateRemaining = level != null && lastReceiveTick == level.getGameTime()
                ? core.inputLimit() - receivedThisTick : core.inputLimit();
        long moved = EnergyTransfer.move(source, energy(), Math.min(budget, rateRemaining));
        if (moved > 0) {
            if (level != null) {
                long now = level.getGameTime();
                // The counter resets only when energy actually moves in a new tick; a stale
                // lastReceiveTick already grants the full limit above.
                if (lastReceiveTick != now) {
                    lastReceiveTick = now;
                    receivedThisTick = 0;
                }
                receivedThisTick += moved;
            }
            setChanged();
        }
        return moved;
    }

    /** Runs on the server; syncs on block state changes and every 20 ticks while working. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumCrusherBlockEntity entity) {
        if (level.isClientSide() || entity.dismantling || entity.isRemoved()
                || level.getBlockEntity(pos) != entity) {
            return;
        }
        // Item link transfers run before the recipe is checked, so newly inserted input can start
        // processing in the same tick.
        entity.itemLink.tick(entity);
        // These snapshots let the method detect a recipe switch or progress change and persist it
        // even when the machine is idle.
        int previousRecipe = entity.core.recipeId();
        int previousProgress = entity.core.progress();
        boolean mayProcess = true;
        // A speed upgrade at level 5 switches to bulk mode, where the number of operations this
        // tick is claimed from a shared budget for this position instead of being one.
        boolean infinity = entity.core.level(MachineUpgrade.SPEED) == 5;
        int operations = infinity ? BulkWorkBudget.claim(level, pos) : 1;
        for (int i = 0; i < operations; i++) {
            if (i > 0) {
                // Later bulk iterations top up the input through the item link before looking up
                // the next recipe.
                entity.itemLink.refillBatch(entity);
            }
            ItemStack input = entity.items.get(INPUT);
            ItemStack output = entity.items.get(OUTPUT);
            RegisteredProcessing.Operation recipe = entity.recipe(input);
            if (mayProcess && recipe != null) {
                // The operation is registered with the processing tracker before core.tick so the
                // core can use that recipe's configuration.
                entity.processing.begin(recipe, entity.core);
            }
            // The core gets recipe id 0 when nothing matches, and it may finish a cycle only when
            // the output can take the whole result.
            boolean completed = entity.core.tick(mayProcess && recipe != null ? recipe.id() : 0,
                    mayProcess && entity.outputHasRoom(recipe));
            if (entity.core.isWorking()) {
                entity.animationTicks += entity.animationStep();
            }
            if (completed) {
                ItemStack result = recipe.result();
                // A completed cycle consumes one input item and either places the result in an
                // empty output or adds its count to the matching stack.
                input.shrink(1);
                if (output.isEmpty()) {
                    entity.items.set(OUTPUT, result);
                } else {
                    output.grow(result.getCount());
                }
                // Bulk mode continues only while input remains or the item link can refill; every
                // other case, including no completion, ends the loop.
                if (infinity && (!entity.items.get(INPUT).isEmpty() || entity.itemLink.enabled())) {
                    continue;
                }
            }
            break;
        }
        if (entity.core.isWorking() || previousRecipe != entity.core.recipeId()
                || previousProgress != entity.core.progress()) {
            entity.setChanged();
        }
        BlockState current = entity.getBlockState();
        // The block state mirrors activity and the three upgrade ids so that rendering and
        // animationStep can read them without the block entity.
        BlockState updated = current
                .setValue(QuantumCrusherBlock.ACTIVE, entity.core.isWorking())
                .setValue(QuantumCrusherBlock.MODULE, entity.core.upgrade(0).id())
                .setValue(QuantumCrusherBlock.EXTRA_MODULE, entity.core.upgrade(1).id())
                .setValue(QuantumCrusherBlock.THIRD_MODULE, entity.core.upgrade(2).id());
        // The block is rewritten only when a property changed, which avoids a client update every
        // tick.
        if (!current.equals(updated)) {
            level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
        }
        // A working machine also resyncs its animation counter every 20 game ticks, the same
        // window clientAnimation extrapolates over.
        if (!current.equals(updated) || entity.core.isWorking() && level.getGameTime() % 20 == 0) {
            entity.syncRender();
        }
    }

    private RegisteredProcessing.Operation recipe(ItemStack input) {
        // Built-in crushing recipes take precedence; registered processing recipes are consulted
        // only when no built-in one matches, and they use the REGISTERED_CRUSHING id.
        CrushingRecipe builtin = CrushingRecipe.find(input);
        return builtin == null ? processing.find(level, input, CrusherCore.REGISTERED_CRUSHING)
                : new RegisteredProcessing.Operation(builtin.id(), builtin.result());
    }

    public boolean selectableInput(ItemStack input) {
        RegisteredProcessing.Operation operation = recipe(input);
        // An input is selectable only when a recipe matches and the core accepts that recipe id.
        return operation != null && core.canProcess(operation.id());
    }

    private boolean outputHasRoom(RegisteredProcessing.Operation recipe) {
        if (recipe == null) {
            return false;
        }
        ItemStack output = items.get(OUTPUT);
        ItemStack result = recipe.result();
        // The output counts as full when it holds a different item or when adding the result would
        // pass the stack limit; with a limit of 64 and a result of 2, 62 fits and 63 does not.
        return output.isEmpty() || ItemStack.isSameItemSameComponents(output, result)
                && output.getCount() <= getMaxStackSize(output) - result.getCount();
    }

    /**
     * Returns 1 while working, 2 with no matching recipe, 3 when the output is blocked, 4 when
     * energy is short, and 0 when the machine is ready.
     */
    public int processingStatus() {
        if (core.isWorking()) {
            return 1;
        }
        RegisteredProcessing.Operation operation = recipe(items.get(INPUT));
        if (operation == null) {
            return 2;
        }
        if (!outputHasRoom(operation)) {
            return 3;
        }
        // When the pending operation is the one the core is already running, its live per-tick
        // cost is compared; otherwise the configured cost for that recipe is used.
        long cost = core.recipeId() == operation.id() && processing.matches(operation)
                ? core.energyPerTick() : core.configuredCost(operation.id());
        return energy().stored() < cost ? 4
                : 0;
    }

    @Override
    public int getContainerSize() {
        // The visible size grows with the tier, so higher tiers expose more upgrade slots from the
        // same backing list.
        return CONTAINER_SIZE + core.tier().upgradeSlots();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        // Slots beyond the tier's size read as empty even though the backing list still has
        // entries there.
        return slot >= 0 && slot < getContainerSize() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Upgrade slots can be emptied only when the core allows that upgrade to be removed.
        if (slot < 0 || slot >= getContainerSize() || slot >= CONTAINER_SIZE && !canRemoveUpgrade(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) {
            if (slot >= CONTAINER_SIZE) {
                // The core's upgrade is re-derived from whatever stack remains in the slot after
                // removal.
                core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrades.fromStack(items.get(slot)));
            }
            setChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= getContainerSize() || slot >= CONTAINER_SIZE && !canRemoveUpgrade(slot)) {
            return ItemStack.EMPTY;
        }
        ItemStack removed = ContainerHelper.takeItem(items, slot);
        if (slot >= CONTAINER_SIZE && !removed.isEmpty()) {
            // Taking the whole stack out of an upgrade slot always clears the matching core
            // upgrade.
            core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrade.NONE);
            setChanged();
        }
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) {
            return;
        }
        if (slot >= CONTAINER_SIZE) {
            // A non-empty stack must be a compatible upgrade, and the core must accept the change;
            // otherwise the slot keeps its old content.
            if (!stack.isEmpty() && !canInstallUpgrade(slot, stack)
                    || !core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrades.fromStack(stack))) {
                return;
            }
            if (!stack.isEmpty()) {
                // Upgrade slots hold exactly one item, so the stack passed in is trimmed in place
                // to a count of 1.
                stack.setCount(1);
            }
        } else {
            stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        }
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Placement is allowed only for the input slot when a recipe matches, or for an upgrade
        // slot with an installable upgrade; the output slot never accepts items.
        return slot == INPUT && recipe(stack) != null || slot >= CONTAINER_SIZE && canInstallUpgrade(slot, stack);
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) {
            // Clearing goes through removeItemNoUpdate, so upgrades the core refuses to release
            // stay in place.
            removeItemNoUpdate(i);
        }
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return level != null && !isRemoved() && getBlockState().is(RenroVel.QUANTUM_CRUSHER)
                && Container.stillValidBlockEntity(this, player);
    }

    @Override
    public Component getDisplayName() {
        // Each tier maps to a translation key; note that the quantum tier uses the key
        // "advanced_crusher".
        String name = switch (core.tier()) {
            case BASIC -> "quantum_crusher";
            case INDUSTRIAL -> "industrial_crusher";
            case QUANTUM -> "advanced_crusher";
        };
        return Component.translatable("block.renrovel." + name);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new QuantumCrusherMenu(id, inventory, this, menuData);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        itemLink.save(output);
        output.putLong("energy", energy().stored());
        output.putInt("progress", core.progress());
        output.putInt("recipe", core.recipeId());
        // The flag tells the processing tracker whether the current recipe is a registered one
        // rather than a built-in one.
        processing.save(output, core.recipeId() == CrusherCore.REGISTERED_CRUSHING);
        output.putInt("cycle_total", core.cycleTotal());
        output.putInt("cycle_ticks", core.cycleTicks());
        output.putInt("cycle_cost", core.cycleCost());
        output.putLong("animation_ticks", animationTicks);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // A render-only tag, as produced by getUpdateTag, updates just the animation counter and
        // restarts interpolation from the current game time, without wiping the inventory.
        if (input.getBooleanOr("render_only", false)) {
            animationTicks = input.getLongOr("animation_ticks", 0);
            clientAnimationTick = level == null ? 0 : level.getGameTime();
            return;
        }
        super.loadAdditional(input);
        itemLink.load(input);
        processing.load(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        // Stack sizes loaded from storage are clamped to the slot limits.
        for (ItemStack stack : items) {
            stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        }
        // Upgrade slots are cleaned after loading: a slot is emptied if it lies beyond the tier's
        // size, holds no upgrade, or repeats an upgrade already accepted in an earlier slot; every
        // remaining stack is capped to one item.
        for (int slot = CONTAINER_SIZE; slot < 5; slot++) {
            if (slot >= getContainerSize() || MachineUpgrades.fromStack(items.get(slot)) == MachineUpgrade.NONE) {
                items.set(slot, ItemStack.EMPTY);
            }
            for (int previous = CONTAINER_SIZE; previous < slot; previous++) {
                if (!items.get(slot).isEmpty() && MachineUpgrades.fromStack(items.get(slot))
                        .is(MachineUpgrades.fromStack(items.get(previous)))) {
                    items.set(slot, ItemStack.EMPTY);
                }
            }
            items.get(slot).setCount(Math.min(1, items.get(slot).getCount()));
        }
        // Data without a cycle_ticks entry reads as -1 and takes the shorter restore path; newer
        // data also restores the cycle values and installed upgrades, with defaults of 100 ticks
        // and 32 cost.
        if (input.getIntOr("cycle_ticks", -1) < 0) {
            core.restoreState(input.getLongOr("energy", 0), input.getIntOr("progress", 0),
                    input.getIntOr("recipe", 0));
        } else {
            core.restoreState(input.getLongOr("energy", 0), input.getIntOr("progress", 0),
                    input.getIntOr("recipe", 0), input.getIntOr("cycle_ticks", 100),
                    input.getIntOr("cycle_cost", 32), MachineUpgrades.fromStack(items.get(2)),
                    MachineUpgrades.fromStack(items.get(3)), MachineUpgrades.fromStack(items.get(4)),
                    input.getIntOr("cycle_total", -1));
        }
        // The receive rate window restarts after loading, so the first tick grants the full input
        // limit.
        lastReceiveTick = Long.MIN_VALUE;
        receivedThisTick = 0;
        animationTicks = Math.max(0, input.getLongOr("animation_ticks", 0));
    }

    /** Closes open menus and drops the contents before the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            // Removal runs once, and it is skipped when a different block entity already occupies
            // the position.
            if (dismantling || level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this) {
                return;
            }
            // Setting this flag first makes receiveFrom, serverTick and setChanged no-ops while
            // the contents are emptied.
            dismantling = true;
            for (Player player : level.players()) {
                if (player instanceof ServerPlayer serverPlayer
                        && serverPlayer.containerMenu instanceof QuantumCrusherMenu menu
                        && menu.references(this)) {
                    serverPlayer.closeContainer();
                }
            }
            // Every backing slot is dropped at the block centre, including upgrade slots, and each
            // slot is emptied before its drop.
            for (int index = 0; index < items.size(); index++) {
                ItemStack stack = items.set(index, ItemStack.EMPTY);
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
                }
            }
            core.restoreState(0, 0);
        }
        super.preRemoveSideEffects(pos, state);
    }

    public boolean isDismantling() {
        return dismantling;
    }

    /** Notifies comparators when the stored-energy signal changes. */
    @Override
    public void setChanged() {
        super.setChanged();
        // The null check covers calls made before the constructor assigns core; client and
        // dismantling calls skip the comparator logic entirely.
        if (core == null || level == null || level.isClientSide() || dismantling) {
            return;
        }
        int signal = comparatorSignal();
        if (signal != lastComparatorSignal) {
            lastComparatorSignal = signal;
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /** Scales stored energy to the 0-15 redstone range. */
    public int comparatorSignal() {
        // With 500 stored out of 1000, the signal is 500 * 15 / 1000 = 7 after integer division.
        return (int) (energy().stored() * 15 / energy().capacity());
    }

    public boolean canRemoveUpgrade(int slot) {
        // A container slot index converts to a core upgrade index by subtracting CONTAINER_SIZE.
        return core.canChangeUpgrade(slot - CONTAINER_SIZE, MachineUpgrade.NONE);
    }

    public boolean canInstallUpgrade(int slot, ItemStack stack) {
        MachineUpgrade upgrade = MachineUpgrades.fromStack(stack);
        return upgrade != MachineUpgrade.NONE && core.canChangeUpgrade(slot - CONTAINER_SIZE, upgrade);
    }

    /** Bit mask of the upgrade families currently installed. */
    public int moduleMask() {
        // The bits are 1 for efficiency, 2 for speed and 4 for capacity, so an efficiency and a
        // capacity upgrade give 5; other families add nothing.
        int mask = 0;
        for (int slot = 0; slot < core.tier().upgradeSlots(); slot++) {
            mask |= switch (core.upgrade(slot).family()) {
                case EFFICIENCY -> 1;
                case SPEED -> 2;
                case CAPACITY -> 4;
                default -> 0;
            };
        }
        return mask;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every side exposes only the input and output slots, so automation never reaches the
        // upgrade slots.
        return new int[] { INPUT, OUTPUT };
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == INPUT && recipe(stack) != null;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return slot == OUTPUT;
    }

    /** Raises the machine by exactly one tier, then closes menus viewing it. */
    public boolean promote(Player player, MachineTier tier) {
        // Promotion requires the server side, build permission, menu-range validity, and a target
        // exactly one tier above the current one.
        if (level == null || level.isClientSide() || !player.getAbilities().mayBuild || !stillValid(player)
                || tier.number() != core.tier().number() + 1) {
            return false;
        }
        BlockState previous = getBlockState();
        BlockState promoted = previous.setValue(QuantumCrusherBlock.TIER, tier.number());
        // The block state changes first; if that fails, the core is left at its old tier.
        if (!level.setBlock(worldPosition, promoted, Block.UPDATE_CLIENTS)) {
            return false;
        }
        // Once the state holds the new tier, a core refusal would leave the two out of step, so it
        // is treated as an error.
        if (!core.promote(tier)) {
            throw new IllegalStateException("Validated infusion promotion failed");
        }
        // Open menus are closed because the container size, and therefore the upgrade slot layout,
        // depends on the tier.
        for (Player viewer : level.players()) {
            if (viewer instanceof ServerPlayer serverPlayer
                    && serverPlayer.containerMenu instanceof QuantumCrusherMenu menu
                    && menu.references(this)) {
                serverPlayer.closeContainer();
            }
        }
        setChanged();
        level.updateNeighborsAt(worldPosition, promoted.getBlock(), null);
        return true;
    }

    public long animationTicks() {
        return animationTicks;
    }

    /** Animation speed from the tier, doubled when a module with id 2 is installed. */
    public int animationStep() {
        BlockState state = getBlockState();
        int tier = state.getValue(QuantumCrusherBlock.TIER);
        boolean haste = state.getValue(QuantumCrusherBlock.MODULE) == 2
                || state.getValue(QuantumCrusherBlock.EXTRA_MODULE) == 2
                || state.getValue(QuantumCrusherBlock.THIRD_MODULE) == 2;
        // The step is 1, 2 or 4 for tiers 1, 2 and 3 and doubles with module id 2; for example,
        // tier 3 with that module gives 8.
        return (1 << tier - 1) * (haste ? 2 : 1);
    }

    /** Client-side animation phase, interpolated for up to 20 ticks since the last sync. */
    public double clientAnimation(float partialTick) {
        // While active, the counter is extrapolated by at most 20 ticks plus partialTick, times
        // the step; with 400 ticks, 5 ticks elapsed, partialTick 0.5 and step 2, the result is
        // 411.
        return animationTicks + (getBlockState().getValue(QuantumCrusherBlock.ACTIVE) && level != null
                ? Math.clamp(level.getGameTime() - clientAnimationTick, 0, 20) + partialTick : 0)
                * animationStep();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // Stamping the attach time keeps interpolation from jumping before the first sync arrives.
        clientAnimationTick = level.getGameTime();
    }

    private void syncRender() {
        if (level != null && !level.isClientSide()) {
            // The block update makes the client request getUpdatePacket, which carries the
            // render-only tag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Marks the tag so that loadAdditional applies only the animation counter instead of
        // resetting the inventory and core.
        tag.putBoolean("render_only", true);
        tag.putLong("animation_ticks", animationTicks);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
