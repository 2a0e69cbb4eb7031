/*
 * Runs a queue of crafting jobs for a block with pattern slots, an energy buffer and a ten-slot
 * output buffer. Each server tick, step first returns leftover items and pushes buffered output
 * into the terminal network. It then advances only the head job. A direct craft reserves one 3x3
 * grid into escrow and crafts after cycleTicks paid ticks. A chained job plans intermediate
 * crafts, reserves their raw ingredients into a CraftingPool and works through the plan's steps
 * one operation at a time. State persists through saveAdditional/loadAdditional, clients get only
 * animation data, and removal drops every held item.
 */
package pt.renrovel.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.IntStream;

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
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.energy.EnergyTransfer;
import pt.renrovel.network.RenroVelReceiver;
import pt.renrovel.network.TerminalNetwork;

public class AssemblerBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, RenroVelReceiver, PatternProvider {
    /**
     * COST and DURATION are the default per-tick cost and cycle length; COST is also the energy a
     * chained job must have available before it plans. MAX_JOBS caps the queue in enqueueFrom and
     * in loading.
     */
    public static final int CAPACITY = 16_000, COST = 16, DURATION = 40, MAX_JOBS = 16;
    /**
     * Status codes kept in status and recomputed by each pass of step, stepDirect and stepChain.
     */
    public static final int IDLE = 0, NO_CONTROLLER = 1, INGREDIENTS = 2, NO_ENERGY = 3, WORKING = 4,
        OUTPUT = 5, STALE = 6, COMPONENTS = 8, CYCLE = 9, LIMIT = 10, PATTERN_UNAVAILABLE = 11,
        MACHINE_UNAVAILABLE = 12;
    /**
     * The first patternSlots slots hold patterns, stored one per slot by setItem. The ten slots
     * after them are the output buffer: the result, then recipe remainders, and also returned
     * escrow and pool items.
     */
    private final NonNullList<ItemStack> items;
    private final int patternSlots, inputLimit;
    /**
     * Ingredients reserved for the current direct craft, in grid order. A non-empty escrow means a
     * craft is under way, and its items are owed back if the job goes away.
     */
    private final NonNullList<ItemStack> escrow = NonNullList.withSize(9, ItemStack.EMPTY);
    private final EnergyBuffer energy;
    /**
     * FIFO queue; only the first job is ever advanced, planned or holds escrow or pool items.
     */
    private final ArrayList<Job> jobs = new ArrayList<>();
    /**
     * Holds the raw ingredients and intermediate products of the head job's plan; leftovers leave
     * only through fillReturnBuffer or the drops on removal.
     */
    private final CraftingPool pool = new CraftingPool();
    /**
     * Set when pool contents no longer belong to a running plan, such as a cancelled head job or a
     * plan that failed to load. step drains the pool before any further work.
     */
    private boolean refundPool;
    /**
     * lastPlanAttempt throttles chained planning to once per 20 ticks, and MIN_VALUE means plan
     * immediately. lastTick stops a second step in one game tick. lastReceive and received track
     * energy intake for the current tick.
     */
    private long lastPlanAttempt = Long.MIN_VALUE, nextId = 1L, lastTick = Long.MIN_VALUE, lastReceive = Long.MIN_VALUE, received;
    /**
     * animationTicks counts worked ticks and is shipped to clients; clientAnimationTick is the
     * client game time of the last update, used for interpolation.
     */
    private long animationTicks, clientAnimationTick;
    private String paidKind = "crafting";
    /**
     * cycleTicks and cycleCost are latched from the recipe only when progress is 0, so a cycle
     * keeps its length and cost once started.
     */
    private int progress, status, cycleTicks = DURATION, cycleCost = COST;
    /**
     * Set once by preRemoveSideEffects; it makes live() false and blocks all item transfer.
     */
    private boolean dismantling;

    public AssemblerBlockEntity(BlockPos pos, BlockState state) {
        // Default machine: 4 pattern slots, 16,000 energy capacity, 256 input per tick and COST
        // extraction.
        this(Autocrafting.ENTITY, pos, state, 4, CAPACITY, 256, COST);
    }

    /**
     * input serves both as the buffer's input rate and as the per-tick intake cap in receiveFrom;
     * items gets patterns plus ten buffer slots.
     */
    protected AssemblerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int patterns, long capacity, int input, int extract) {
        super(type, pos, state);
        patternSlots = patterns;
        inputLimit = input;
        items = NonNullList.withSize(patterns + 10, ItemStack.EMPTY);
        energy = new EnergyBuffer(capacity, input, extract);
    }

    public String lastPaidKind() { return paidKind; }
    public int patternSlots() { return patternSlots; }
    public int processTicks() { return cycleTicks; }
    public int processCost() { return cycleCost; }
    /**
     * Subclasses can gate work here; false yields MACHINE_UNAVAILABLE in step and hides this
     * provider's patterns.
     */
    protected boolean machineReady() { return true; }
    /**
     * Only the "crafting" kind is accepted; supportsPattern delegates here so a subclass can widen
     * either check separately.
     */
    public boolean acceptsPattern(CraftingPattern pattern) { return pattern != null && pattern.kind().equals("crafting"); }
    public boolean supportsPattern(CraftingPattern pattern) { return acceptsPattern(pattern); }
    /**
     * Reports the kind of the step the head job is on. It falls back to the job's own pattern when
     * there is no plan or the plan is finished, and to "crafting" when the queue is empty.
     */
    public String currentKind() {
        if (jobs.isEmpty()) return "crafting";
        CraftingPlan.Link link = jobs.getFirst().currentStep();
        return link == null ? jobs.getFirst().pattern.kind() : link.pattern().kind();
    }
    @Override public EnergyBuffer energy() { return energy; }
    public int status() { return status; }
    public int progress() { return progress; }
    public List<Job> jobs() { return List.copyOf(jobs); }
    /**
     * Server-side, not removed or dismantling, and still the block entity registered at its
     * position; every mutating entry point checks this first.
     */
    public boolean live() { return !dismantling && !isRemoved() && level instanceof ServerLevel && level.getBlockEntity(worldPosition) == this; }

    @Override
    public long receiveFrom(EnergyBuffer source, long budget) {
        if (budget < 0) throw new IllegalArgumentException("Negative budget");
        if (!live()) return 0;
        long now = level.getGameTime();
        if (lastReceive != now) {
            lastReceive = now;
            received = 0;
        }
        long moved = EnergyTransfer.move(source, energy, Math.min(budget, inputLimit - received));
        received += moved;
        if (moved > 0) setChanged();
        return moved;
    }

    @Override public BlockPos patternPosition() { return worldPosition; }
    /**
     * Out-of-range slots give null; in-range stacks are decoded by Autocrafting.pattern.
     */
    @Override public CraftingPattern patternAt(int slot) { return slot >= 0 && slot < patternSlots ? Autocrafting.pattern(items.get(slot)) : null; }
    @Override public boolean patternsAvailable() { return live() && machineReady(); }
    /**
     * Lists each non-null installed pattern with its slot index.
     */
    @Override public List<PatternProvider.Installed> installedPatterns() {
        ArrayList<PatternProvider.Installed> out = new ArrayList<>();
        for (int n = 0; n < patternSlots; n++) {
            CraftingPattern p = patternAt(n);
            if (p != null) out.add(new PatternProvider.Installed(n, p));
        }
        return List.copyOf(out);
    }

    public boolean enqueue(int slot, CraftingPattern expected, int quantity) {
        return enqueueFrom(new CraftingNetwork.PatternRef(this, slot, expected), quantity);
    }

    /**
     * Accepts 1 to 4096 on a ref aimed at this machine while the queue is below MAX_JOBS. The
     * pattern must be supported, resolve to a recipe and be found on the network. A MISSING
     * preview is still queued, because planning is retried on later ticks. Every job queued here
     * is chained, and resetting lastPlanAttempt lets the next tick plan at once.
     */
    public boolean enqueueFrom(CraftingNetwork.PatternRef ref, int quantity) {
        if (!live() || ref.machine() != this || quantity < 1 || quantity > 4096 || jobs.size() >= MAX_JOBS
                || ref.pattern() == null) return false;
        CraftingPattern p = ref.pattern();
        BlockPos source = ref.provider().patternPosition();
        if (!(supportsPattern(p) && !p.resolve((ServerLevel) level).isEmpty()
                && CraftingNetwork.provider((ServerLevel) level, worldPosition, source, ref.slot(), p) != null)) return false;
        CraftingNetwork.View network = CraftingNetwork.inspect((ServerLevel) level, worldPosition);
        if (!network.ready()) return false;
        CraftingPlan.Preview preview = CraftingPlan.preview((ServerLevel) level, network, ref, quantity);
        if (!(preview.status() == DependencyPlanner.Status.READY
                || preview.status() == DependencyPlanner.Status.MISSING)) return false;
        // remaining counts crafts of the target pattern, derived from the requested quantity by
        // operations.
        Job job = new Job(nextId++, ref.slot(), p, quantity, p.operations(quantity), 0);
        job.source = source.immutable();
        job.chained = true;
        jobs.add(job);
        lastPlanAttempt = Long.MIN_VALUE;
        setChanged();
        return true;
    }

    /**
     * Only the head job holds state, so only it needs cleanup. Its pool is flagged for refund, and
     * its escrow is moved back into the output buffer. The cancel is refused while the buffer
     * still holds output, since the move would overwrite those slots.
     */
    public boolean cancel(long id) {
        if (!live()) return false;
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).id == id) {
                if (i == 0) {
                    refundPool = !pool.isEmpty();
                    lastPlanAttempt = Long.MIN_VALUE;
                    if (hasEscrow()) {
                        if (hasOutput()) return false;
                        // escrow.set returns the old stack, so each escrow slot is emptied and its
                        // item placed in the matching buffer slot in one call.
                        for (int n = 0; n < 9; n++) items.set(patternSlots + n, escrow.set(n, ItemStack.EMPTY));
                    }
                    progress = 0;
                }
                jobs.remove(i);
                status = hasOutput() ? OUTPUT : IDLE;
                setActive(false);
                setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Only the head job can have a plan.
     */
    public boolean planUses(BlockPos pos, int slot) {
        return !jobs.isEmpty() && jobs.getFirst().plan != null && jobs.getFirst().plan.uses(pos, slot);
    }
    /**
     * True if any queued job draws its pattern from that position and slot, or the head job's plan
     * uses it.
     */
    public boolean usesPatternSource(BlockPos pos, int slot) {
        return jobs.stream().anyMatch(j -> j.source.equals(pos) && j.slot == slot) || planUses(pos, slot);
    }
    /**
     * A pattern slot is frozen while a job here depends on it, or while the network reports it in
     * use by another machine.
     */
    public boolean patternLocked(int slot) {
        return usesPatternSource(worldPosition, slot) || live()
                && CraftingNetwork.patternInUse((ServerLevel) level, worldPosition, slot);
    }
    public int reservedItems() { return pool.total(); }

    /**
     * Checks all ten buffer slots, not just the result slot.
     */
    private boolean hasOutput() {
        for (int i = patternSlots; i < items.size(); i++) if (!items.get(i).isEmpty()) return true;
        return false;
    }

    private boolean hasEscrow() { return escrow.stream().anyMatch(s -> !s.isEmpty()); }

    /**
     * The lastTick guard runs step at most once per game tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AssemblerBlockEntity entity) {
        if (!entity.live() || entity.lastTick == level.getGameTime()) return;
        entity.lastTick = level.getGameTime();
        entity.step();
    }

    private void step() {
        ServerLevel server = (ServerLevel) level;
        // With no jobs left, leftover escrow goes back to the buffer, but only when the buffer is
        // empty so nothing is overwritten.
        if (jobs.isEmpty() && hasEscrow() && !hasOutput()) {
            for (int n = 0; n < 9; n++) items.set(patternSlots + n, escrow.set(n, ItemStack.EMPTY));
            progress = 0;
            setChanged();
        }
        // fillReturnBuffer fills only empty slots, so a large pool can take many ticks to drain.
        if ((refundPool || jobs.isEmpty()) && !pool.isEmpty() && !hasOutput()) fillReturnBuffer();
        if (jobs.isEmpty() && !hasOutput() && pool.isEmpty()) {
            status = IDLE;
            setActive(false);
            return;
        }
        // The network must be ready both to export output and to run any job.
        TerminalNetwork.Snapshot network = TerminalNetwork.inspect(server, worldPosition);
        if (!network.isReady()) {
            status = NO_CONTROLLER;
            setActive(false);
            return;
        }
        if (hasOutput()) {
            status = OUTPUT;
            // Every 10 ticks each buffer slot is offered to the terminal network, and whatever
            // does not fit stays in the slot. Any remainder blocks further work.
            if (level.getGameTime() % 10 == 0) {
                for (int n = patternSlots; n < items.size(); n++) {
                    if (!items.get(n).isEmpty()) {
                        items.set(n, TerminalNetwork.insert(level, worldPosition, items.get(n)));
                        setChanged();
                    }
                }
            }
            if (hasOutput()) {
                setActive(false);
                return;
            }
        }
        if (refundPool) {
            if (!pool.isEmpty()) {
                fillReturnBuffer();
                status = OUTPUT;
                setActive(false);
                return;
            }
            refundPool = false;
        }
        // A finished head job is removed only after its pool has been emptied, so its leftovers
        // are returned first.
        if (!jobs.isEmpty() && jobs.getFirst().remaining == 0 && pool.isEmpty()) {
            jobs.removeFirst();
            lastPlanAttempt = Long.MIN_VALUE;
            setChanged();
        }
        if (jobs.isEmpty()) {
            status = IDLE;
            setActive(false);
            return;
        }
        if (!machineReady()) {
            status = MACHINE_UNAVAILABLE;
            setActive(false);
            return;
        }
        Job job = jobs.getFirst();
        // A chained job with no plan but with escrow is a direct craft that stepChain started, so
        // it continues on the direct path until the escrow is used.
        if (job.chained && (job.plan != null || !hasEscrow())) stepChain(server, network, job);
        else stepDirect(server, network, job);
    }

    /**
     * Crafts one grid of the job's own pattern. It needs the installed pattern to still match, the
     * full per-tick cost to be available, and ingredients reserved into escrow before the first
     * paid tick.
     */
    private void stepDirect(ServerLevel server, TerminalNetwork.Snapshot network, Job job) {
        boolean working = false;
        Optional<PatternRecipe> recipe = job.pattern.resolve(server);
        PatternProvider provider = CraftingNetwork.provider(server, worldPosition, job.source, job.slot, job.pattern);
        CraftingPattern installed = provider == null ? null : provider.patternAt(job.slot);
        // A job sourced here with no provider falls through to the STALE check below, because
        // installed is then null.
        if (provider == null && !job.source.equals(worldPosition)) { status = PATTERN_UNAVAILABLE; setActive(false); return; }
        if (!supportsPattern(job.pattern)) { status = MACHINE_UNAVAILABLE; setActive(false); return; }
        if (recipe.isEmpty() || installed == null || !installed.same(job.pattern)) {
            status = STALE;
            setActive(false);
            return;
        }
        if (progress == 0 && recipe.isPresent()) {
            cycleTicks = recipe.get().ticks();
            cycleCost = recipe.get().cost();
        }
        // A simulated extract must return the whole cost, so a tick never runs on partial energy.
        if (energy.extract(cycleCost, true) != cycleCost) {
            status = NO_ENERGY;
            setActive(false);
            return;
        }
        if (!hasEscrow()) {
            // The reserved list is read as nine grid entries into escrow.
            Optional<List<ItemStack>> reserved = CraftingNetwork.reserve(server, network, job.pattern);
            if (reserved.isEmpty()) {
                status = INGREDIENTS;
                setActive(false);
                return;
            }
            for (int i = 0; i < 9; i++) escrow.set(i, reserved.get().get(i));
            progress = 0;
            setChanged();
        }
        // Energy is paid every tick, so one craft costs cycleTicks × cycleCost; with the defaults
        // that is 40 × 16 = 640.
        energy.extract(cycleCost, false);
        paidKind = job.pattern.kind();
        progress++;
        animationTicks++;
        working = true;
        status = WORKING;
        if (progress == cycleTicks) {
            // The output buffer is empty here, because step returns earlier when it holds
            // anything. The result goes in the first buffer slot and remainders follow it. Copies
            // of the escrow are used so clearing it below cannot affect the crafted stacks.
            CraftingInput input = CraftingInput.of(3, 3, escrow.stream().map(ItemStack::copy).toList());
            ItemStack output = recipe.get().assemble(input);
            List<ItemStack> remainders = recipe.get().getRemainingItems(input);
            items.set(patternSlots, output.copy());
            for (int i = 0; i < remainders.size(); i++) items.set(patternSlots + 1 + i, remainders.get(i).copy());
            for (int i = 0; i < 9; i++) escrow.set(i, ItemStack.EMPTY);
            job.remaining--;
            // produced counts items, not crafts; a recipe yielding 4 adds 4 per craft.
            job.produced += output.getCount();
            progress = 0;
            lastPlanAttempt = Long.MIN_VALUE;
            status = OUTPUT;
            working = false;
        }
        setChanged();
        setActive(working);
        // Progress is sent to clients every 20 ticks, matching the cap in clientAnimation.
        if (level.getGameTime() % 20 == 0) syncRender();
    }

    private void fillReturnBuffer() {
        // Moves pool stacks into empty buffer slots until the slots or the pool run out.
        for (int n = patternSlots; n < items.size() && !pool.isEmpty(); n++) {
            if (items.get(n).isEmpty()) items.set(n, pool.takeStack());
        }
        setChanged();
    }

    /**
     * Without a plan, this plans the remaining quantity, at most once per 20 ticks and only with
     * COST energy available. It then reserves the plan's raw ingredients into the pool. With a
     * plan, it advances the current step one paid tick, and on completion swaps the step's inputs
     * in the pool for its outputs.
     */
    private void stepChain(ServerLevel server, TerminalNetwork.Snapshot network, Job job) {
        if (job.plan == null) {
            if (energy.extract(COST, true) != COST) { status = NO_ENERGY; setActive(false); return; }
            if (lastPlanAttempt != Long.MIN_VALUE && level.getGameTime() - lastPlanAttempt < 20) {
                setActive(false);
                return;
            }
            lastPlanAttempt = level.getGameTime();
            CraftingNetwork.View view = CraftingNetwork.inspect(server, worldPosition);
            if (!view.ready()) { status = NO_CONTROLLER; setActive(false); return; }
            PatternProvider provider = CraftingNetwork.provider(server, worldPosition, job.source, job.slot, job.pattern);
            CraftingPattern installed = provider == null ? null : provider.patternAt(job.slot);
            if (provider == null && !job.source.equals(worldPosition)) { status = PATTERN_UNAVAILABLE; setActive(false); return; }
            if (installed == null || !installed.same(job.pattern)) { status = STALE; setActive(false); return; }
            // Plans only what is still owed: with 10 requested and 4 produced it previews 6, and
            // never less than 1.
            CraftingPlan.Preview preview = CraftingPlan.preview(server, view,
                    new CraftingNetwork.PatternRef(this, job.slot, job.pattern, provider),
                    Math.max(1, job.requested - job.produced));
            status = switch (preview.status()) {
                case MISSING -> INGREDIENTS;
                case CYCLE -> CYCLE;
                case LIMIT -> LIMIT;
                case UNSUPPORTED -> MACHINE_UNAVAILABLE;
                default -> IDLE;
            };
            // A plan made only of target steps needs no intermediate crafting, so run it directly
            if (preview.status() == DependencyPlanner.Status.READY || preview.status() == DependencyPlanner.Status.MISSING) {
                if (preview.plan().steps().stream().noneMatch(step -> !step.target())) {
                    stepDirect(server, network, job);
                    return;
                }
            }
            // MISSING was only allowed through for the direct case; anything but READY waits for
            // the next attempt.
            if (preview.status() != DependencyPlanner.Status.READY) { setActive(false); return; }
            if (!CraftingNetwork.reserveRaw(server, view.storage(), preview.raw(), pool)) {
                status = INGREDIENTS;
                setActive(false);
                return;
            }
            job.plan = preview.plan();
            job.operationsDone = 0;
            job.stepDone = 0;
            job.stepIndex = 0;
            progress = 0;
            setChanged();
        }
        // Once all steps are done, each tick returns pool leftovers until step can remove the job.
        if (job.stepIndex >= job.plan.steps().size()) {
            if (!pool.isEmpty()) fillReturnBuffer();
            status = OUTPUT;
            setActive(false);
            return;
        }
        DependencyPlanner.Step<CraftingPlan.Link> step = job.plan.steps().get(job.stepIndex);
        CraftingPlan.Link link = step.recipe();
        CraftingNetwork.View view = CraftingNetwork.inspect(server, worldPosition);
        // The step's pattern must still be offered on the network at the same position and slot,
        // and must match.
        boolean available = view.ready() && view.patterns().stream().anyMatch(r -> r.provider().patternPosition().equals(link.pos())
                && r.slot() == link.slot() && r.pattern().same(link.pattern()));
        if (!available) { status = PATTERN_UNAVAILABLE; setActive(false); return; }
        Optional<PatternRecipe> recipe = link.pattern().resolve(server);
        if (recipe.isEmpty()) { status = STALE; setActive(false); return; }
        if (!supportsPattern(link.pattern())) { status = MACHINE_UNAVAILABLE; setActive(false); return; }
        List<ItemStack> samples = link.pattern().samples();
        // The pool must still hold the step's sample ingredients; otherwise the plan no longer
        // fits reality.
        if (!pool.contains(samples)) { status = STALE; setActive(false); return; }
        // The result is assembled from the pattern's stored input, while the pool supplies the
        // actual items consumed.
        CraftingInput input = link.pattern().input();
        ItemStack made = recipe.get().assemble(input);
        List<ItemStack> returned = recipe.get().getRemainingItems(input);
        ArrayList<ItemStack> offers = new ArrayList<>(returned);
        offers.add(made);
        // The pool must have room for the result and every remainder before the step can run.
        if (!pool.canAdd(offers)) { status = LIMIT; setActive(false); return; }
        if (progress == 0) { cycleTicks = recipe.get().ticks(); cycleCost = recipe.get().cost(); }
        if (energy.extract(cycleCost, true) != cycleCost) { status = NO_ENERGY; setActive(false); return; }
        energy.extract(cycleCost, false);
        paidKind = link.pattern().kind();
        progress++;
        animationTicks++;
        // COMPONENTS marks ticks spent on intermediate steps rather than the requested item.
        status = step.target() ? WORKING : COMPONENTS;
        // A step with operations 3 finishes after its third completed cycle, which then moves
        // stepIndex to the next step. The last step returns pool leftovers at once.
        if (progress == cycleTicks) {
            pool.consume(samples);
            pool.add(made);
            for (ItemStack s : returned) pool.add(s);
            progress = 0;
            job.operationsDone++;
            job.stepDone++;
            if (step.target()) { job.remaining--; job.produced += made.getCount(); }
            if (job.stepDone == step.operations()) { job.stepIndex++; job.stepDone = 0; }
            if (job.stepIndex == job.plan.steps().size()) {
                fillReturnBuffer();
                status = OUTPUT;
            }
        }
        setChanged();
        setActive(status == WORKING || status == COMPONENTS);
        if (level.getGameTime() % 20 == 0) syncRender();
    }

    /**
     * Touches the block only when ACTIVE actually changes, avoiding a block update every tick.
     */
    private void setActive(boolean active) {
        BlockState state = getBlockState();
        if (state.getValue(AssemblerBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(AssemblerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            syncRender();
        }
    }

    public long animationTicks() { return animationTicks; }
    /**
     * While active, the client adds ticks elapsed since the last update, capped at 20, plus the
     * partial tick.
     */
    public double clientAnimation(float partial) {
        return animationTicks + (getBlockState().getValue(AssemblerBlock.ACTIVE) && level != null
                ? Math.clamp(level.getGameTime() - clientAnimationTick, 0, 20) + partial : 0);
    }

    @Override
    public void setLevel(Level newLevel) {
        super.setLevel(newLevel);
        // Resets the interpolation baseline when the entity joins a level.
        clientAnimationTick = newLevel.getGameTime();
    }

    private void syncRender() {
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
    // Client updates carry only the animation state
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // render_only sends loadAdditional down its short path, so client updates never replace
        // items, jobs or energy.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("render_only", true);
        tag.putLong("animation_ticks", animationTicks);
        return tag;
    }
    /**
     * The packet is built from getUpdateTag, so it carries only animation data.
     */
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    @Override public int getContainerSize() { return items.size(); }
    @Override public boolean isEmpty() { return items.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    /**
     * Only unlocked pattern slots accept items, and only patterns of an accepted kind; buffer
     * slots refuse insertion.
     */
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot >= 0 && slot < patternSlots && !patternLocked(slot) && acceptsPattern(Autocrafting.pattern(stack));
    }
    /**
     * Every slot is exposed on every face; the place and take checks below do the filtering.
     */
    @Override public int[] getSlotsForFace(Direction side) { return IntStream.range(0, items.size()).toArray(); }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) { return !dismantling && !isRemoved() && canPlaceItem(slot, stack); }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Buffer slots can always be emptied; pattern slots only while unlocked.
        return !dismantling && !isRemoved() && slot >= 0 && slot < items.size() && (slot >= patternSlots || !patternLocked(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        // Locked pattern slots yield nothing.
        if (slot < 0 || slot >= items.size() || slot < patternSlots && patternLocked(slot)) return ItemStack.EMPTY;
        ItemStack removed = ContainerHelper.removeItem(items, slot, count);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    /**
     * Takes up to 64 with the same lock checks and marks the entity changed.
     */
    @Override public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, 64); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Pattern slots reject changes while locked and reject non-pattern stacks, though an empty
        // stack may clear an unlocked slot. The stored count is capped at 1 for pattern slots and
        // at the item's maximum stack size for buffer slots.
        if (slot < 0 || slot >= items.size() || slot < patternSlots && (patternLocked(slot)
                || !stack.isEmpty() && !canPlaceItem(slot, stack))) return;
        items.set(slot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(Math.min(stack.getCount(),
                slot < patternSlots ? 1 : stack.getMaxStackSize())));
        setChanged();
    }

    @Override
    public void clearContent() {
        // Refuses to clear while any job, escrow or pool items exist, so reserved ingredients are
        // not wiped.
        if (jobs.isEmpty() && !hasEscrow() && pool.isEmpty()) {
            items.clear();
            setChanged();
        }
    }

    @Override public boolean stillValid(Player player) {
        return !dismantling && !isRemoved() && level != null
                && level.getBlockEntity(worldPosition) == this
                && Container.stillValidBlockEntity(this, player);
    }
    @Override public Component getDisplayName() { return Component.translatable("block.renrovel.quantum_assembler"); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new AssemblerMenu(id, inv, this); }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        ContainerHelper.saveAllItems(out, items);
        ContainerHelper.saveAllItems(out.child("escrow"), escrow);
        out.putLong("energy", energy.stored());
        out.putInt("progress", progress);
        out.putInt("cycle_ticks", cycleTicks);
        out.putInt("cycle_cost", cycleCost);
        out.putLong("next_id", nextId);
        out.putLong("animation_ticks", animationTicks);
        pool.save(out.child("chain_pool"));
        out.putBoolean("refund_pool", refundPool);
        ValueOutput.ValueOutputList list = out.childrenList("jobs");
        for (Job job : jobs) {
            ValueOutput entry = list.addChild();
            entry.putLong("id", job.id);
            entry.putInt("slot", job.slot);
            entry.putLong("source", job.source.asLong());
            entry.store("pattern", CraftingPattern.CODEC, job.pattern);
            entry.putInt("requested", job.requested);
            entry.putInt("remaining", job.remaining);
            entry.putInt("produced", job.produced);
            entry.putBoolean("chained", job.chained);
            if (job.plan != null) {
                job.plan.save(entry.child("plan"));
                entry.putInt("step_index", job.stepIndex);
                entry.putInt("step_done", job.stepDone);
                entry.putInt("operations_done", job.operationsDone);
            }
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        if (in.getBooleanOr("render_only", false)) {
            animationTicks = Math.max(0, in.getLongOr("animation_ticks", 0));
            clientAnimationTick = level == null ? 0 : level.getGameTime();
            return;
        }
        super.loadAdditional(in);
        items.clear();
        escrow.clear();
        jobs.clear();
        ContainerHelper.loadAllItems(in, items);
        ContainerHelper.loadAllItems(in.childOrEmpty("escrow"), escrow);
        pool.load(in.childOrEmpty("chain_pool"));
        refundPool = in.getBooleanOr("refund_pool", false);
        lastPlanAttempt = Long.MIN_VALUE;
        energy.restore(in.getLongOr("energy", 0));
        cycleTicks = Math.clamp(in.getIntOr("cycle_ticks", DURATION), 1, 1200);
        cycleCost = Math.clamp(in.getIntOr("cycle_cost", COST), 1, 1024);
        // Capped below cycleTicks so a loaded cycle cannot already be past its completion tick.
        progress = Math.clamp(in.getIntOr("progress", 0), 0, cycleTicks - 1);
        nextId = Math.max(1L, in.getLongOr("next_id", 1L));
        for (ValueInput entry : in.childrenListOrEmpty("jobs")) {
            Optional<CraftingPattern> pattern = entry.read("pattern", CraftingPattern.CODEC);
            int slot = entry.getIntOr("slot", -1), requested = Math.clamp(entry.getIntOr("requested", 1), 1, 4096);
            BlockPos source = BlockPos.of(entry.getLongOr("source", worldPosition.asLong()));
            // Jobs are skipped with no pattern, a negative slot, a local slot beyond the pattern
            // slots, or once the queue holds MAX_JOBS.
            if (pattern.isEmpty() || slot < 0 || (source.equals(worldPosition) && slot >= patternSlots) || jobs.size() == MAX_JOBS) continue;
            int remaining = Math.clamp(entry.getIntOr("remaining", 0), 0, pattern.get().operations(requested));
            // The default argument is evaluated even when an id is stored; nextId is raised past
            // every loaded id below anyway.
            long id = Math.max(1L, entry.getLongOr("id", nextId++));
            Job job = new Job(id, slot, pattern.get(), requested, remaining, Math.max(0, entry.getIntOr("produced", 0)));
            job.source = source;
            job.chained = entry.getBooleanOr("chained", false);
            if (entry.child("plan").isPresent()) {
                Optional<CraftingPlan> loaded = CraftingPlan.load(entry.childOrEmpty("plan"));
                if (loaded.isEmpty()) { refundPool = true; continue; }
                job.plan = loaded.get();
                job.stepIndex = Math.clamp(entry.getIntOr("step_index", 0), 0, job.plan.steps().size());
                // stepDone stays below the current step's operation count, or 0 when the plan is
                // already finished.
                job.stepDone = Math.clamp(entry.getIntOr("step_done", 0), 0,
                        job.stepIndex < job.plan.steps().size()
                                ? job.plan.steps().get(job.stepIndex).operations() - 1 : 0);
                job.operationsDone = Math.clamp(entry.getIntOr("operations_done", 0), 0, job.plan.operations());
            }
            jobs.add(job);
            nextId = Math.max(nextId, id + 1);
        }
        // Pool items with no planned head job to consume them are refunded.
        if (!pool.isEmpty() && (jobs.isEmpty() || jobs.getFirst().plan == null)) refundPool = true;
        if (jobs.isEmpty() || refundPool) progress = 0;
        animationTicks = Math.max(0, in.getLongOr("animation_ticks", 0));
        // Per-tick bookkeeping is reset so the first tick after loading steps and accepts energy
        // normally.
        lastReceive = Long.MIN_VALUE;
        lastTick = Long.MIN_VALUE;
        received = 0;
        dismantling = false;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        if (level != null && !level.isClientSide() && !dismantling) {
            if (level.getBlockEntity(pos) != null && level.getBlockEntity(pos) != this) return;
            dismantling = true;
            for (Player player : level.players()) {
                if (player instanceof ServerPlayer serverPlayer && player.containerMenu instanceof AssemblerMenu menu
                        && menu.references(this)) serverPlayer.closeContainer();
            }
            for (NonNullList<ItemStack> list : List.of(items, escrow)) {
                for (int i = 0; i < list.size(); i++) {
                    ItemStack stack = list.set(i, ItemStack.EMPTY);
                    if (!stack.isEmpty()) Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
                }
            }
            while (!pool.isEmpty()) {
                ItemStack stack = pool.takeStack();
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
            jobs.clear();
            energy.restore(0);
            progress = 0;
        }
        super.preRemoveSideEffects(pos, oldState);
    }

    /**
     * One queued request. remaining counts crafts of the target pattern still owed, and produced
     * counts items made. A plan, once set, tracks its own progress with stepIndex, stepDone and
     * operationsDone.
     */
    public static final class Job {
        /**
         * Position of the provider that holds the pattern, checked each tick against the installed
         * pattern at slot.
         */
        public BlockPos source;
        public final long id;
        public final int slot;
        public final CraftingPattern pattern;
        public final int requested;
        private int remaining, produced;
        private boolean chained;
        private CraftingPlan plan;
        private int stepIndex, stepDone, operationsDone;
        private Job(long id, int slot, CraftingPattern pattern, int requested, int remaining, int produced) {
            this.id = id;
            this.slot = slot;
            this.pattern = pattern;
            this.requested = requested;
            this.remaining = remaining;
            this.produced = produced;
        }
        public CraftingPlan.Link currentStep() {
            return plan == null || stepIndex >= plan.steps().size()
                    ? null : plan.steps().get(stepIndex).recipe();
        }
        /**
         * Without a plan, completed operations come from items made: 12 produced with a result
         * count of 4 gives 3.
         */
        public int operationsDone() { return plan == null ? produced / pattern.result().getCount() : operationsDone; }
        public int operationsTotal() { return plan == null ? pattern.operations(requested) : plan.operations(); }
        public int requested() { return requested; }
        public int remaining() { return remaining; }
        public int produced() { return produced; }
    }
}
