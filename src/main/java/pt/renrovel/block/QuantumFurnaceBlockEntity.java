/*
 * Runs a tiered furnace that draws stored energy to turn the input slot into the output slot, with
 * up to three upgrade modules held in extra slots. Each server tick re-resolves the recipe for the
 * input, hands its id and output-room flag to FurnaceCore, and moves items when the core reports a
 * finished operation, repeating within a claimed work budget when speed is maxed. Energy arrives
 * through receiveFrom, capped per game tick by the core's input limit. Inventory writes to upgrade
 * slots go through the core first, so slot contents and core upgrades stay in step. Saved data
 * restores the full core state, while client update packets carry only an animation counter that
 * the renderer extrapolates.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.energy.FurnaceCore;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.menu.QuantumFurnaceMenu;
import pt.renrovel.network.LinkedMachine;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.RenroVelReceiver;
import pt.renrovel.recipe.QuantumSmeltingRecipe;

/** Energy-powered furnace block entity with input, output and upgrade slots. */
public final class QuantumFurnaceBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider,
        RenroVelReceiver, LinkedMachine {
    /** Input slot index. */
    public static final int INPUT = 0;
    /** Output slot index. */
    public static final int OUTPUT = 1;
    /** Number of non-upgrade slots. */
    public static final int CONTAINER_SIZE = 2;

    /**
     * Ticked once at the start of each server tick and asked to refill before every extra parallel
     * operation; its enabled flag also decides whether an empty input ends a parallel batch.
     */
    private final MachineItemLink itemLink = new MachineItemLink();

    @Override
    public MachineItemLink itemLink() { return itemLink; }

    private final FurnaceCore core;
    /**
     * Cached lookup for vanilla smelting, consulted only on the server and only after no custom
     * quantum recipe matched the input.
     */
    private final RecipeManager.CachedCheck<SingleRecipeInput, SmeltingRecipe> smelting =
            RecipeManager.createCheck(RecipeType.SMELTING);
    /**
     * Identify which vanilla recipe and exact result the core's REGISTERED_SMELTING progress
     * belongs to; null and EMPTY mean nothing is tracked.
     */
    private Identifier activeSmeltingRecipe; private ItemStack activeSmeltingResult = ItemStack.EMPTY;
    /**
     * id is the core recipe id; key is null for custom recipes and the vanilla recipe identifier
     * otherwise.
     */
    private record Smelt(int id, Identifier key, ItemStack result) { }
    /**
     * Indices 0 and 1 are input and output, 2 to 4 hold upgrades; getContainerSize exposes only
     * the upgrade slots the tier allows.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    /**
     * Set once by preRemoveSideEffects, after which ticking, energy intake and comparator updates
     * all stop.
     */
    private boolean dismantling;

    /**
     * Starts at -1 so the first setChanged always notifies neighbours.
     */
    private int lastComparatorSignal = -1;
    /**
     * Per-tick intake accounting for receiveFrom; MIN_VALUE never equals a game time, so the first
     * call gets the full limit.
     */
    private long lastReceiveTick = Long.MIN_VALUE;
    private long receivedThisTick;
    /**
     * animationTicks is the server counter grown while working; clientAnimationTick is the game
     * time the client last received it, used to extrapolate between syncs.
     */
    private long animationTicks, clientAnimationTick;

    /**
     * Longs are split into 16-bit halves so bits 0 to 31 fit the menu's int slots: stored 70000
     * gives index 0 = 4464 and index 8 = 1. set is empty, so clients cannot write values back.
     */
    private final ContainerData menuData = new ContainerData() { public int get(int index) { return switch (index) {
        case 0 -> (int) core.energy().stored() & 0xFFFF; case 1 -> core.progress(); case 2 -> core.isWorking() ? 1 : 0;
        case 3 -> core.recipeId(); case 4 -> core.processTicks(); case 5 -> (int) core.energyPerTick();
        case 6 -> processingStatus(); case 7 -> (int) energy().capacity() & 0xFFFF; case 8 -> (int) (energy().stored() >>> 16) & 0xFFFF;
        case 9 -> (int) (energy().capacity() >>> 16) & 0xFFFF; case 10, 11, 12 -> core.upgrade(index - 10).id();
        case 13 -> core.configuredTicks(core.recipeId());
        case 14 -> core.configuredCost(core.recipeId());
        default -> 0; }; } public void set(int index, int value) { } public int getCount() { return 15; } };

    /** Creates the furnace state for a block position/state. */
    public QuantumFurnaceBlockEntity(BlockPos pos, BlockState state) {
        // TIER 2 maps to INDUSTRIAL, 3 to QUANTUM, and any other value to BASIC.
        super(RenroVel.QUANTUM_FURNACE_ENTITY, pos, state);
        MachineTier tier = switch (state.getValue(QuantumFurnaceBlock.TIER)) {
            case 2 -> MachineTier.INDUSTRIAL; case 3 -> MachineTier.QUANTUM; default -> MachineTier.BASIC;};
        this.core = new FurnaceCore(tier);
    }

    /**
     * Returns the server-authoritative core state.
     */
    public FurnaceCore core() { return core; }

    /**
     * Returns the synchronised progress/energy snapshot exposed to the menu.
     */
    public ContainerData menuData() { return menuData; }

    /**
     * Returns the energy store stored on the server.
     */
    @Override
    public EnergyBuffer energy() { return core.energy(); }

    /**
     * Accepts energy up to the furnace's per-tick input limit.
     */
    @Override public long receiveFrom(EnergyBuffer source, long budget) {
        // A negative budget is a caller error rather than a zero transfer.
        if (budget < 0L) throw new IllegalArgumentException("budget must be non-negative");
        // Refuses energy on the client, while dismantling, once removed, when the chunk is
        // unloaded, or when a different block entity now sits at this position; with no level none
        // of the world checks apply.
        if (level != null && level.isClientSide() || dismantling || isRemoved() || level != null
                && (!level.hasChunkAt(worldPosition) || level.getBlockEntity(worldPosition) != this)) return 0L;
        // A new game tick restores the full input limit, otherwise only the remainder is offered:
        // limit 200 with 150 already received this tick allows 50 more.
        long budgetThisTick = level == null || lastReceiveTick != level.getGameTime() ? core.inputLimit()
                : core.inputLimit() - receivedThisTick;
        long moved = EnergyTransfer.move(source, energy(), Math.min(budget, budgetThisTick));
        // Accounting changes only when energy actually moved, resetting the counter on the first
        // transfer of a new tick; setChanged then rechecks the comparator signal.
        if (moved > 0L) {if (level != null) {long now = level.getGameTime(); if (lastReceiveTick != now) { lastReceiveTick = now; receivedThisTick = 0L; } receivedThisTick += moved; } setChanged();} return moved; }

    /**
     * Skips client ticks, dismantling or removed furnaces, and stale entities no longer registered
     * at the position.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumFurnaceBlockEntity e) {
        if (level.isClientSide() || e.dismantling || e.isRemoved() || level.getBlockEntity(pos) != e) return;
        e.itemLink.tick(e);
        // Snapshots recipe and progress so the furnace is marked dirty only when the loop changed
        // them or the core is working.
        int oldRecipe = e.core.recipeId(), oldProgress = e.core.progress(); boolean allow = true;
        // A maxed speed upgrade lets the furnace run several operations per tick.
        boolean parallel = e.core.level(MachineUpgrade.SPEED) == 5;
        // Only a speed level of 5 claims a shared bulk budget; any other level performs at most
        // one operation.
        int budget = parallel ? BulkWorkBudget.claim(level, pos) : 1;
        for (int i = 0; i < budget; i++) {
        // Before every operation after the first, the item link gets a chance to restock input and
        // drain output.
        if (i > 0) e.itemLink.refillBatch(e);
        // Re-validate the recipe at the start of every operation.
        ItemStack input = e.items.get(INPUT), output = e.items.get(OUTPUT);
        // Vanilla recipes are tracked so that switching to a different vanilla recipe or result
        // resets progress rather than finishing with the wrong output.
        Smelt recipe = e.recipe(input); if (recipe != null && recipe.id() == FurnaceCore.REGISTERED_SMELTING) e.trackSmelting(recipe);
        // Passes recipe id 0 when nothing matches, along with whether the output can take the
        // result; true means an operation finished this step.
        boolean completed = e.core.tick(allow && recipe != null ? recipe.id() : 0, allow && recipe != null && e.outputHasRoom(recipe.result()));
        // Animation grows once per step while working, so parallel batches animate faster.
        if (e.core.isWorking()) e.animationTicks += e.animationStep();
        if (!completed) break;
        ItemStack result = recipe.result();
        input.shrink(1);
        // Room for the result was confirmed in this same iteration, so growing the output cannot
        // exceed its stack limit.
        if (output.isEmpty()) e.items.set(OUTPUT, result); else output.grow(result.getCount());
        // Parallel runs continue until the budget is spent, an operation fails to complete, or the
        // input is empty with the item link disabled.
        if (!parallel || e.items.get(INPUT).isEmpty() && !e.itemLink.enabled()) break;
        }
        if (e.core.isWorking() || oldRecipe != e.core.recipeId() || oldProgress != e.core.progress()) e.setChanged();
        BlockState current = e.getBlockState();
        // Mirrors the working flag and the three upgrade ids into the block state so clients can
        // render them.
        BlockState next = current.setValue(QuantumFurnaceBlock.ACTIVE, e.core.isWorking())
                .setValue(QuantumFurnaceBlock.MODULE, e.core.upgrade(0).id())
                .setValue(QuantumFurnaceBlock.EXTRA_MODULE, e.core.upgrade(1).id())
                .setValue(QuantumFurnaceBlock.THIRD_MODULE, e.core.upgrade(2).id());
        // The block state is written and resynced only when it differs; while working, a render
        // sync is also sent every 20 game ticks to keep the client counter close.
        if (!current.equals(next)) level.setBlock(pos, next, Block.UPDATE_CLIENTS);
        if (!current.equals(next) || e.core.isWorking() && level.getGameTime() % 20L == 0L) e.syncRender();
    }

    /**
     * Custom quantum recipes win and carry a null key; vanilla smelting needs a server level and
     * is rejected when its result is empty or larger than this container's stack limit for that
     * item.
     */
    private Smelt recipe(ItemStack input) {
        if (input.isEmpty()) return null;
        var custom = QuantumSmeltingRecipe.find(input);
        if (custom != null) return new Smelt(custom.id(), null, custom.result());
        if (!(level instanceof ServerLevel server)) return null;
        SingleRecipeInput single = new SingleRecipeInput(input);
        RecipeHolder<SmeltingRecipe> optional = smelting.getRecipeFor(single, server).orElse(null);
        if (optional == null) return null;
        ItemStack result = optional.value().assemble(single);
        return result.isEmpty() || result.getCount() > getMaxStackSize(result) ? null
                : new Smelt(FurnaceCore.REGISTERED_SMELTING, optional.id().identifier(), result);
    }
    // Strictly track the selected vanilla recipe by identifier and exact result.
    private void trackSmelting(Smelt recipe) {
        // Same identifier and matching result keeps existing progress; otherwise progress resets
        // only if the core is on REGISTERED_SMELTING, then the new recipe is recorded.
        if (recipe.key().equals(activeSmeltingRecipe) && ItemStack.matches(recipe.result(), activeSmeltingResult)) return;
        if (core.recipeId() == FurnaceCore.REGISTERED_SMELTING) core.resetProgress(); activeSmeltingRecipe = recipe.key();
        // Copied because the same result stack may be placed into the output slot and grown there.
        activeSmeltingResult = recipe.result().copy();
    }
    /** Returns true when the stack matches a recipe the core is able to process. */
    public boolean selectableInput(ItemStack stack) { Smelt r = recipe(stack); return r != null && core.canProcess(r.id()); }

    /**
     * Fits when the output is empty, or holds the same item and components with enough headroom:
     * 60 of 64 takes a result of 4 but not 5.
     */
    private boolean outputHasRoom(ItemStack result) { ItemStack out = items.get(OUTPUT); return out.isEmpty() ||
            (ItemStack.isSameItemSameComponents(out, result) && out.getCount() <= getMaxStackSize(out) - result.getCount()); }

    /** Returns why the furnace is or is not making progress as one synchronised value. */
    public int processingStatus() {
        // Status codes in priority order: 1 working, 2 no recipe, 5 core cannot process it, 3
        // output full, 4 too little energy, 0 ready.
        if (core.isWorking()) return 1; Smelt recipe = recipe(items.get(INPUT)); if (recipe == null) return 2;
        if (!core.canProcess(recipe.id())) return 5; if (!outputHasRoom(recipe.result())) return 3;
        // Counts as the active recipe only if the core is on the same id and, for vanilla recipes,
        // the tracked identifier and result also match.
        boolean active = core.recipeId() == recipe.id() && (recipe.key() == null ? true : recipe.key().equals(activeSmeltingRecipe)
                        && ItemStack.matches(recipe.result(), activeSmeltingResult));
        // An active recipe needs its current per-tick energy; otherwise the configured cost of a
        // fresh cycle is compared with the stored energy.
        long cost = active ? core.energyPerTick() : core.configuredCost(recipe.id());
        return energy().stored() < cost ? 4 : 0;
    }

    /**
     * Two machine slots plus the tier's upgrade slots; higher indices stay in items but are hidden
     * from callers.
     */
    @Override public int getContainerSize() { return CONTAINER_SIZE + core.tier().upgradeSlots(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot < 0 || slot >= getContainerSize() ? ItemStack.EMPTY : items.get(slot); }
    @Override public ItemStack removeItem(int slot, int amount) {
        // Upgrade slots release items only when the core agrees, and the core is then updated from
        // whatever remains in the slot.
        if (slot < 0 || slot >= getContainerSize() || slot >= CONTAINER_SIZE && !canRemoveUpgrade(slot)) return ItemStack.EMPTY;
        ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
        if (!removed.isEmpty()) { if (slot >= CONTAINER_SIZE) core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrades.fromStack(items.get(slot))); setChanged(); } return removed;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        if (slot < 0 || slot >= getContainerSize() || slot >= CONTAINER_SIZE && !canRemoveUpgrade(slot)) return ItemStack.EMPTY;
        // takeItem empties the whole slot, so the core's upgrade for it becomes NONE.
        ItemStack removed = ContainerHelper.takeItem(items, slot);
        if (slot >= CONTAINER_SIZE && !removed.isEmpty()) { core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrade.NONE); setChanged(); } return removed;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getContainerSize()) return; if (slot >= CONTAINER_SIZE) {
            // A non-empty upgrade must be installable and the core must accept the change, or
            // nothing is stored.
            if (!stack.isEmpty() && !canInstallUpgrade(slot, stack) || !core.changeUpgrade(slot - CONTAINER_SIZE, MachineUpgrades.fromStack(stack))) return;
            // The passed stack itself is trimmed: upgrade slots hold one item, machine slots are
            // capped at the stack limit.
            if (!stack.isEmpty()) stack.setCount(1);
        } else stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        items.set(slot, stack); setChanged(); }
    /**
     * Input accepts only stacks with a recipe, upgrade slots only installable modules, and the
     * output slot nothing.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return slot == INPUT && recipe(stack) != null || slot >= CONTAINER_SIZE && canInstallUpgrade(slot, stack); }
    /**
     * Goes through removeItemNoUpdate, so any upgrade the core refuses to release stays in place.
     */
    @Override public void clearContent() { for (int i = 0; i < getContainerSize(); i++) removeItemNoUpdate(i); setChanged(); }
    @Override public boolean stillValid(Player player) {
        return level != null && !isRemoved() && getBlockState().is(RenroVel.QUANTUM_FURNACE)
                && Container.stillValidBlockEntity(this, player);
    }
    /**
     * The translation key follows the core's tier, not the block id.
     */
    @Override public Component getDisplayName() { return Component.translatable("block.renrovel." + switch (core.tier()) {
        case BASIC -> "quantum_furnace"; case INDUSTRIAL -> "industrial_furnace"; case QUANTUM -> "advanced_furnace";}); }
    /**
     * The menu shares menuData, so it reads live values from this furnace.
     */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return new QuantumFurnaceMenu(id, inventory, this, menuData); }

    @Override
    protected void saveAdditional(ValueOutput output) {
        // The tracked vanilla recipe is written only while the core is on REGISTERED_SMELTING and
        // both parts are present.
        super.saveAdditional(output); itemLink.save(output); output.putLong("energy", energy().stored());
        output.putInt("progress", core.progress()); output.putInt("recipe", core.recipeId());
        if (core.recipeId() == FurnaceCore.REGISTERED_SMELTING && activeSmeltingRecipe != null && !activeSmeltingResult.isEmpty()) {
            output.store("smelting_recipe", Identifier.CODEC, activeSmeltingRecipe);
            output.store("smelting_result", ItemStack.CODEC, activeSmeltingResult);
        }
        output.putInt("cycle_total", core.cycleTotal());
        output.putInt("cycle_ticks", core.cycleTicks()); output.putInt("cycle_cost", core.cycleCost());
        output.putLong("animation_ticks", animationTicks);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        // Render-only update packets carry just the animation counter; ordinary block data loads
        // slots and the full machine state.
        if (input.getBooleanOr("render_only", false)) { animationTicks = input.getLongOr("animation_ticks", 0L); clientAnimationTick = level == null ? 0L : level.getGameTime(); return; }
        // Loaded stacks are clamped to this container's stack limit before upgrade slots are
        // checked.
        super.loadAdditional(input); itemLink.load(input); items.clear(); ContainerHelper.loadAllItems(input, items);
        for (ItemStack stack : items) stack.setCount(Math.min(stack.getCount(), getMaxStackSize(stack)));
        // Each upgrade slot is compared only with earlier slots, so the first module of a family
        // survives, and every kept module is cut to one item.
        for (int i = CONTAINER_SIZE; i < 5; i++) {
            // Drop invalid, out-of-range or duplicate family modules.
            if (i >= getContainerSize() || MachineUpgrades.fromStack(items.get(i)) == MachineUpgrade.NONE) items.set(i, ItemStack.EMPTY);
            for (int j = CONTAINER_SIZE; j < i; j++) if (!items.get(i).isEmpty() && MachineUpgrades.fromStack(items.get(i)).is(MachineUpgrades.fromStack(items.get(j)))) items.set(i, ItemStack.EMPTY);
            items.get(i).setCount(Math.min(1, items.get(i).getCount()));
        }
        // Data without cycle_ticks restores only energy, progress and recipe; otherwise the cycle
        // values and the cleaned upgrades are restored too.
        if (input.getIntOr("cycle_ticks", -1) < 0) core.restoreState(input.getLongOr("energy", 0L), input.getIntOr("progress", 0), input.getIntOr("recipe", 0));
        else core.restoreState(input.getLongOr("energy", 0L), input.getIntOr("progress", 0), input.getIntOr("recipe", 0),
                input.getIntOr("cycle_ticks", 100), input.getIntOr("cycle_cost", 16),
                MachineUpgrades.fromStack(items.get(2)), MachineUpgrades.fromStack(items.get(3)), MachineUpgrades.fromStack(items.get(4)), input.getIntOr("cycle_total", -1));
        // Missing keys leave nothing tracked, so the next vanilla match records its recipe afresh.
        activeSmeltingRecipe = input.read("smelting_recipe", Identifier.CODEC).orElse(null); activeSmeltingResult = input.read("smelting_result", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // Intake accounting restarts after a load, and a negative stored animation counter is
        // raised to 0.
        lastReceiveTick = Long.MIN_VALUE; receivedThisTick = 0L; animationTicks = Math.max(0L, input.getLongOr("animation_ticks", 0L));
    }
    /**
     * Runs once on the server, and not when another block entity already replaced this one;
     * dismantling is set first so ticks and comparator updates stop, open menus are closed, every
     * stored stack is dropped including hidden upgrade slots, and the core is zeroed.
     */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState oldState) { if (level != null && !level.isClientSide()) { if (dismantling || level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this)
            return; dismantling = true; for (Player p : level.players()) if (p instanceof ServerPlayer s && s.containerMenu instanceof QuantumFurnaceMenu menu
            && menu.references(this)) s.closeContainer();
                for (int i = 0; i < items.size(); i++) { ItemStack stack = items.set(i, ItemStack.EMPTY); if (!stack.isEmpty()) Containers.dropItemStack(level,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);} core.restoreState(0L, 0); } super.preRemoveSideEffects(pos, oldState); }
    /** Returns true once the furnace has started releasing its contents on removal. */
    public boolean isDismantling() { return dismantling; }
    /** Marks changes and notifies comparators when the signal strength changes. */
    @Override public void setChanged() { super.setChanged(); if (core == null || level == null || level.isClientSide() || dismantling) return;
        // Neighbours hear about comparator changes only when the signal strength actually moves.
        int signal = comparatorSignal(); if (signal != lastComparatorSignal) { lastComparatorSignal = signal; level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock()); } }
    /** Returns the comparator strength for the current buffer. */
    public int comparatorSignal() { return (int) (energy().stored() * 15L / energy().capacity()); }
    /** Returns true when an installed upgrade slot may be emptied. */
    public boolean canRemoveUpgrade(int slot) { return core.canChangeUpgrade(slot - CONTAINER_SIZE, MachineUpgrade.NONE); }
    /** Returns true when the stack may be moved into an upgrade slot. */
    public boolean canInstallUpgrade(int slot, ItemStack stack) {
        // NONE is never installable, so an empty or non-upgrade stack is refused.
        MachineUpgrade requested = MachineUpgrades.fromStack(stack); return requested != MachineUpgrade.NONE && core.canChangeUpgrade(slot - CONTAINER_SIZE, requested); }
    /** Returns efficiency/speed/capacity modules present for client rendering. */
    public int moduleMask() {
        // Bits are 1 for efficiency, 2 for speed and 4 for capacity: efficiency plus capacity
        // gives 5.
        int mask = 0; for (int slot = 0; slot < core.tier().upgradeSlots(); slot++) mask |= switch (core.upgrade(slot).family()) {
            case EFFICIENCY -> 1; case SPEED -> 2; case CAPACITY -> 4; default -> 0; }; return mask; }
    /**
     * Every face exposes both slots; the two face checks below allow insertion only into a
     * smeltable input and extraction only from the output.
     */
    @Override public int[] getSlotsForFace(Direction side) { return new int[] {INPUT, OUTPUT}; }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == INPUT && recipe(stack) != null; }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return slot == OUTPUT; }
    /** Promotes the furnace by exactly one tier. */
    public boolean promote(Player player, MachineTier tier) { if (level == null || level.isClientSide() || !player.getAbilities().mayBuild
            || !stillValid(player) || tier.number() != core.tier().number() + 1) return false;
        BlockState old = getBlockState(), state = old.setValue(QuantumFurnaceBlock.TIER, tier.number());
        // The block state changes first, so a core that refuses after that is an inconsistent
        // state and throws.
        if (!level.setBlock(worldPosition, state, Block.UPDATE_CLIENTS)) return false; if (!core.promote(tier)) throw new IllegalStateException("Validated furnace promotion failed");
        // Open menus are closed because the slot count depends on the tier.
        for (Player p : level.players()) if (p instanceof ServerPlayer s && s.containerMenu instanceof QuantumFurnaceMenu menu && menu.references(this)) s.closeContainer();
        setChanged(); level.updateNeighborsAt(worldPosition, state.getBlock(), null); return true; }

    public long animationTicks() { return animationTicks; }
    public int animationStep() { BlockState s = getBlockState(); int t = s.getValue(QuantumFurnaceBlock.TIER);
        boolean rapid = s.getValue(QuantumFurnaceBlock.MODULE) == 2 || s.getValue(QuantumFurnaceBlock.EXTRA_MODULE) == 2 || s.getValue(QuantumFurnaceBlock.THIRD_MODULE) == 2;
        // Tier 1 steps 1, tier 2 steps 2, tier 3 steps 4, doubled when any of the three module
        // properties holds the value 2.
        return (1 << t - 1) * (rapid ? 2 : 1); }
    public double clientAnimation(float partial) { return animationTicks + (getBlockState().getValue(QuantumFurnaceBlock.ACTIVE) && level != null
        ? Math.clamp(level.getGameTime() - clientAnimationTick, 0, 20) + partial : 0.0F) * animationStep(); }
    /**
     * Starts extrapolation from the moment the entity joins a level.
     */
    @Override public void setLevel(Level level) { super.setLevel(level); clientAnimationTick = level.getGameTime(); }
    private void syncRender() { if (level != null && !level.isClientSide()) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS); }
    /**
     * Marked render_only so a client loading it refreshes only the animation counter and keeps its
     * slots.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { CompoundTag t = new CompoundTag(); t.putBoolean("render_only", true);
        t.putLong("animation_ticks", animationTicks); return t; }
    /**
     * Built from getUpdateTag, so this packet also carries only the animation data.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
