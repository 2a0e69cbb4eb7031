/*
 * Holds one machine's item link settings and moves items between that machine and the storage
 * network through a QuantumMachineLink.Session. tick runs at most once per game tick and only
 * every interval(level) ticks. When the machine is available it opens a session whose item budget
 * comes from tier and upgrade level, then transfer builds input requests for the machine kind and
 * records a Result. refillBatch reuses that same session later in the same game tick while budget
 * remains. configure applies menu action ids, value exposes sixteen integers for the menu, and
 * save/load persist the settings under the "item_link" child.
 */
package pt.renrovel.network;

import java.util.ArrayList;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.block.AdvancedGeneratorStructure;
import pt.renrovel.block.CombustionGeneratorBlockEntity;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.block.QuantumFurnaceBlockEntity;
import pt.renrovel.block.QuantumInfuserBlockEntity;
import pt.renrovel.block.QuantumResonatorBlockEntity;
import pt.renrovel.echo.EchoBlockEntity;
import pt.renrovel.echo.EchoProfile;
import pt.renrovel.energy.EnergyBuffer;
import pt.renrovel.fishing.FishingBlockEntity;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fishing.FishingProfile;
import pt.renrovel.fluid.MagmaBlockEntity;
import pt.renrovel.fluid.MagmaMachines;
import pt.renrovel.fluid.ThermalMachineBlockEntity;
import pt.renrovel.forestry.ForestryBlockEntity;
import pt.renrovel.forestry.TreeSpecies;
import pt.renrovel.machine.MachineTier;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.SampleExpansion;
import pt.renrovel.mining.MiningBlockEntity;
import pt.renrovel.mining.OreProfile;
import pt.renrovel.network.QuantumMachineLink.Request;
import pt.renrovel.network.QuantumMachineLink.Result;
import pt.renrovel.ranch.RanchBlockEntity;
import pt.renrovel.ranch.RanchProfile;
import pt.renrovel.stabilizer.SingularityCore;
import pt.renrovel.stabilizer.StabilizerBlocks;
import pt.renrovel.stabilizer.StabilizerControllerBlockEntity;
import pt.renrovel.stone.StoneBlockEntity;

public final class MachineItemLink {
    /**
     * SIZE is the number of value indices, 0 to 15. Action ids are FIRST_ACTION plus 0 to 6:
     * toggle enabled, toggle send, toggle refill, set sample, step target down, step target up,
     * clear sample. NEED_SAMPLE, UNAVAILABLE and CONFLICT are status codes this class writes into
     * result in place of the session's own status.
     */
    public static final int SIZE = 16, FIRST_ACTION = 300, NEED_SAMPLE = 9, UNAVAILABLE = 10, CONFLICT = 11;

    /**
     * Ordered steps that step() moves target along.
     */
    private static final int[] TARGETS = {1, 4, 8, 16, 32, 64};

    private boolean enabled;
    private boolean send = true;
    private boolean refill = true;
    private int target = 16;
    /**
     * Ticks since the last run; configure sets it to 9 so that the next tick reaches
     * interval(level) at every level and runs at once.
     */
    private int clock;
    private int cursor;
    /**
     * Game time of the last tick call, so a second call in the same game tick returns early.
     */
    private long lastTick = Long.MIN_VALUE;
    private ItemStack sample = ItemStack.EMPTY;
    private Result result = new Result(0, 0, 0, 0, 0, 0);
    /**
     * Valid only during game tick sessionTick; refillBatch checks both before reusing it.
     */
    private QuantumMachineLink.Session session;
    private long sessionTick = Long.MIN_VALUE;
    private long topologySearches;

    public boolean enabled() {
        return enabled;
    }

    public long topologySearches() {
        return topologySearches;
    }

    public ItemStack sample() {
        return sample.copy();
    }

    /**
     * Smallest input count the machine needs; a mining machine without a profile falls back to 1.
     */
    public int minimum(LinkedMachine owner) {
        return switch (owner) {
            case MagmaBlockEntity m -> m.minimumMatter();
            case RanchBlockEntity m -> m.minimumMatter();
            case EchoBlockEntity m -> m.minimumMatter();
            case MiningBlockEntity m -> m.profile() == null ? 1 : m.profile().matter;
            default -> 1;
        };
    }

    /**
     * Amount requested for slot 0: target, raised to the machine minimum. Example: target 16 and
     * minimum 32 gives 32.
     */
    public int reserve(LinkedMachine owner) {
        return Math.max(target, minimum(owner));
    }

    /**
     * A ranch always takes its sample from the profile food, replacing any sample set before.
     * Other kinds keep an existing sample. An empty echo, mining or magma machine takes slot 0, or
     * the reserved stack when slot 0 is empty, and falls back to cobblestone when that is not
     * selectable. Fishing always uses bait, and any other kind keeps an empty sample.
     */
    private void inferMatter(LinkedMachine owner) {
        if (owner instanceof RanchBlockEntity m) {
            RanchProfile profile = m.profile();
            sample = profile == null ? ItemStack.EMPTY : new ItemStack(profile.food);
            return;
        }
        if (!sample.isEmpty()) return;

        ItemStack candidate = ItemStack.EMPTY;
        if (owner instanceof EchoBlockEntity m) candidate = m.getItem(0).isEmpty() ? m.reserved() : m.getItem(0);
        else if (owner instanceof MiningBlockEntity m) candidate = m.getItem(0).isEmpty() ? m.reserved() : m.getItem(0);
        else if (owner instanceof MagmaBlockEntity m) candidate = m.getItem(0).isEmpty() ? m.reserved() : m.getItem(0);
        else if (owner instanceof FishingBlockEntity) {
            sample = new ItemStack(FishingBlocks.BAIT);
            return;
        } else {
            return;
        }
        sample = selectable(owner, candidate) ? candidate.copyWithCount(1) : new ItemStack(Items.COBBLESTONE);
    }

    /**
     * Tier used by budget. Quantum machines and generators read their core tier, some kinds are
     * fixed, and anything else is 1.
     */
    public static int tier(LinkedMachine owner) {
        return switch (owner) {
            case MagmaBlockEntity m -> 3;
            case StoneBlockEntity m -> m.tier();
            case QuantumCrusherBlockEntity m -> m.core().tier().number();
            case QuantumFurnaceBlockEntity m -> m.core().tier().number();
            case QuantumInfuserBlockEntity m -> m.core().tier().number();
            case CombustionGeneratorBlockEntity m -> m.core().tier().number();
            case ThermalMachineBlockEntity m -> 2;
            case StabilizerControllerBlockEntity m -> 3;
            default -> 1;
        };
    }

    /**
     * Machine kind code: 5 stone, 4 ranch, 3 stabilizer, 2 thermal, 1 combustion generator, 0
     * anything else. configure uses it to limit actions and transfer uses it to decide whether
     * outputs are sent.
     */
    public static int profile(LinkedMachine owner) {
        return owner instanceof StoneBlockEntity ? 5 : owner instanceof RanchBlockEntity ? 4 : owner instanceof ThermalMachineBlockEntity ? 2 :
                owner instanceof StabilizerControllerBlockEntity ? 3 : owner instanceof CombustionGeneratorBlockEntity ? 1 : 0;
    }

    /**
     * Whether a stack can be the requested input for this machine kind. An empty stack and any
     * unlisted kind give false.
     */
    public static boolean selectable(LinkedMachine owner, ItemStack stack) {
        if (stack.isEmpty()) return false;
        return switch (owner) {
            case RanchBlockEntity m -> RanchProfile.feed(stack);
            case FishingBlockEntity m -> FishingProfile.feed(stack);
            case EchoBlockEntity m -> EchoProfile.feed(stack);
            case MiningBlockEntity m -> OreProfile.feed(stack);
            case ForestryBlockEntity m -> TreeSpecies.seed(stack) != null;
            case MagmaBlockEntity m -> MagmaMachines.recipe(stack) != null;
            case QuantumCrusherBlockEntity m -> m.selectableInput(stack);
            case QuantumFurnaceBlockEntity m -> m.selectableInput(stack);
            case QuantumInfuserBlockEntity m -> m.selectableInput(stack);
            case QuantumResonatorBlockEntity m -> ItemStack.isSameItemSameComponents(stack, new ItemStack(Items.AMETHYST_SHARD));
            case CombustionGeneratorBlockEntity m -> m.acceptsFuel(stack);
            default -> false;
        };
    }

    /**
     * Any owner that is not a combustion generator must implement RenroVelReceiver, or this
     * cast throws.
     */
    private static EnergyBuffer energy(LinkedMachine owner) {
        return owner instanceof CombustionGeneratorBlockEntity m ? m.core().energy() : ((RenroVelReceiver) owner).energy();
    }

    /**
     * A redstone signal next to the block pauses the linked machines that check it. Quantum tier
     * infusers and generators also need their structure complete. Unlisted kinds are always
     * available.
     */
    private static boolean available(LinkedMachine owner) {
        return switch (owner) {
            case MagmaBlockEntity m -> m.enabled() && !m.getLevel().hasNeighborSignal(m.getBlockPos());
            case RanchBlockEntity m -> m.formed() && m.enabled() && !m.getLevel().hasNeighborSignal(m.getBlockPos());
            case QuantumInfuserBlockEntity m -> m.core().tier() != MachineTier.QUANTUM || m.isStructureFormed();
            case CombustionGeneratorBlockEntity m -> m.core().tier() != MachineTier.QUANTUM || AdvancedGeneratorStructure.complete(m.getLevel(), m.getBlockPos());
            case ThermalMachineBlockEntity m -> m.mixer() && m.enabled() && !m.getLevel().hasNeighborSignal(m.getBlockPos());
            case StabilizerControllerBlockEntity m -> m.transferReady() && m.reactor().mode() != SingularityCore.Mode.COLLAPSED;
            case FishingBlockEntity m -> m.formed() && m.enabled() && !m.getLevel().hasNeighborSignal(m.getBlockPos());
            case EchoBlockEntity m -> m.formed() && m.enabled() && !m.getLevel().hasNeighborSignal(m.getBlockPos());
            case MiningBlockEntity m -> m.formed() && m.enabled() && !m.getLevel().hasNeighborSignal(m.getBlockPos());
            case ForestryBlockEntity m -> m.formed() && m.enabled() && !m.getLevel().hasNeighborSignal(m.getBlockPos());
            default -> true;
        };
    }

    /**
     * Returns false without changing anything when the action is rejected. A stone machine accepts
     * only the enabled and send toggles.
     */
    public boolean configure(LinkedMachine owner, int id, ItemStack carried) {
        if (profile(owner) == 5 && id != FIRST_ACTION && id != FIRST_ACTION + 1) return false;
        switch (id - FIRST_ACTION) {
            case 0 -> {
                enabled = !enabled;
                if (enabled && sample.isEmpty()) {
                    // When the link is turned on with no sample, the item now in slot 0 becomes
                    // the sample if it is selectable.
                    ItemStack current = ((Container) owner).getItem(0);
                    if (selectable(owner, current)) sample = current.copyWithCount(1);
                    else if (owner instanceof QuantumResonatorBlockEntity) sample = new ItemStack(Items.AMETHYST_SHARD);
                }
            }
            case 1 -> send = !send;
            case 2 -> refill = !refill;
            case 3 -> {
                // A ranch sample always comes from its profile, so it cannot be set by hand.
                if (profile(owner) == 4) return false;
                // The stack held on the cursor wins; with an empty cursor the item in slot 0 is
                // used.
                ItemStack stack = carried.isEmpty() ? ((Container) owner).getItem(0) : carried;
                if (!selectable(owner, stack)) return false;
                sample = stack.copyWithCount(1);
            }
            // Steps down from the effective reserve but never below the minimum. Example: minimum
            // 32 gives reserve 32, step down gives 16, and max(32, 16) keeps 32.
            case 4 -> target = Math.max(minimum(owner), step(reserve(owner), false));
            case 5 -> target = step(reserve(owner), true);
            case 6 -> {
                // Thermal, stabilizer and ranch machines cannot clear their sample.
                if (profile(owner) >= 2) return false;
                sample = ItemStack.EMPTY;
            }
            default -> {
                return false;
            }
        }
        if (enabled && refill) inferMatter(owner);
        // Drops the current session so a later refillBatch in this tick cannot keep using budget
        // under the old settings.
        session = null;
        sessionTick = Long.MIN_VALUE;
        clock = 9;
        result = new Result(enabled ? QuantumMachineLink.READY : QuantumMachineLink.MANUAL, 0, 0, 0, 0, cursor);
        ((BlockEntity) owner).setChanged();
        return true;
    }

    /**
     * Next value in TARGETS above or below current. Examples: up from 16 gives 32, up from 64
     * stays 64, down from 16 gives 8, down from 1 stays 1.
     */
    private static int step(int current, boolean up) {
        if (up) {
            for (int value : TARGETS) if (value > current) return value;
            return 64;
        }
        for (int i = TARGETS.length - 1; i >= 0; i--) if (TARGETS[i] < current) return TARGETS[i];
        return 1;
    }

    public int value(int index, LinkedMachine owner) {
        // Registry id of the sample item, or 0 when there is no sample.
        int item = sample.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(sample.getItem());
        return switch (index) {
            case 0 -> enabled ? 1 : 0;
            case 1 -> send ? 1 : 0;
            // A stone machine always reports refill as off.
            case 2 -> profile(owner) == 5 ? 0 : refill ? 1 : 0;
            case 3 -> reserve(owner);
            case 4 -> result.status();
            case 5 -> result.received();
            case 6 -> result.sent();
            case 7 -> result.storages();
            case 8 -> result.cables();
            // The id is split into low and high 16-bit halves across indices 9 and 10; the full id
            // is low | high << 16.
            case 9 -> item & 0xffff;
            case 10 -> item >>> 16;
            case 11 -> profile(owner);
            case 12 -> tier(owner);
            case 13 -> minimum(owner);
            case 14 -> level(owner);
            case 15 -> budget(tier(owner), level(owner));
            default -> 0;
        };
    }

    /**
     * Upgrade level is the highest level among three upgrade slots, or the single upgrade's level,
     * and never below 1.
     */
    public static int level(LinkedMachine owner) {
        return switch (owner) {
            case MagmaBlockEntity m -> maximum(m.core().upgrade(0), m.core().upgrade(1), m.core().upgrade(2));
            case StoneBlockEntity m -> maximum(m.core().upgrade(0), m.core().upgrade(1), m.core().upgrade(2));
            case QuantumCrusherBlockEntity m -> maximum(m.core().upgrade(0), m.core().upgrade(1), m.core().upgrade(2));
            case QuantumFurnaceBlockEntity m -> maximum(m.core().upgrade(0), m.core().upgrade(1), m.core().upgrade(2));
            case QuantumInfuserBlockEntity m -> maximum(m.core().upgrade(0), m.core().upgrade(1), m.core().upgrade(2));
            case CombustionGeneratorBlockEntity m -> maximum(m.core().upgrade(0), m.core().upgrade(1), m.core().upgrade(2));
            case EchoBlockEntity m -> Math.max(1, m.core().upgrade().level());
            case RanchBlockEntity m -> Math.max(1, m.core().upgrade().level());
            case FishingBlockEntity m -> Math.max(1, m.core().upgrade().level());
            case MiningBlockEntity m -> Math.max(1, m.core().upgrade().level());
            case ForestryBlockEntity m -> Math.max(1, m.core().upgrade().level());
            default -> 1;
        };
    }

    /**
     * Starts at 1, so a machine with only level-0 upgrades still counts as level 1.
     */
    private static int maximum(MachineUpgrade... upgrades) {
        int value = 1;
        for (MachineUpgrade upgrade : upgrades) value = Math.max(value, upgrade.level());
        return value;
    }

    /**
     * Ticks between runs: level 1 or less every 10, level 2 every 5, level 3 every 2, level 4 and
     * above every tick.
     */
    public static int interval(int level) {
        return level <= 1 ? 10 : level == 2 ? 5 : level == 3 ? 2 : 1;
    }

    /**
     * Base budget grows by level and is doubled once per tier above 1, capped at 4096. Example:
     * tier 3 and level 2 give 16 << 2 = 64.
     */
    public static int budget(int tier, int level) {
        int base = level <= 1 ? 4 : level == 2 ? 16 : level == 3 ? 64 : level == 4 ? 256 : 4096;
        return Math.min(4096, base << tier - 1);
    }

    public void tick(LinkedMachine owner) {
        BlockEntity block = (BlockEntity) owner;
        // Runs only on the server, for the block entity still placed at its position, while
        // enabled, and once per game tick.
        if (!(block.getLevel() instanceof ServerLevel level) || block.isRemoved()
                || level.getBlockEntity(block.getBlockPos()) != block || !enabled || lastTick == level.getGameTime()) return;
        lastTick = level.getGameTime();
        // Cleared on every new game tick, so refillBatch never reuses a session from an earlier
        // tick.
        session = null;
        if (++clock < interval(level(owner))) return;
        clock = 0;

        // The clock has already been reset, so an unavailable machine waits a full interval before
        // checking again.
        if (!available(owner)) {
            result = new Result(UNAVAILABLE, 0, 0, 0, 0, cursor);
            block.setChanged();
            return;
        }

        topologySearches++;
        session = new QuantumMachineLink.Session(level, block.getBlockPos(), (Container) owner,
                budget(tier(owner), level(owner)));
        sessionTick = level.getGameTime();
        transfer(owner);
    }

    /**
     * Runs another transfer only when tick opened a session in this same game tick and that
     * session still has budget left.
     */
    public void refillBatch(LinkedMachine owner) {
        BlockEntity block = (BlockEntity) owner;
        if (enabled && session != null && block.getLevel() != null && sessionTick == block.getLevel().getGameTime()
                && session.remaining() > 0 && !block.isRemoved()) transfer(owner);
    }

    /**
     * Builds the input requests, runs one session transfer and turns its outcome into result.
     */
    private void transfer(LinkedMachine owner) {
        BlockEntity block = (BlockEntity) owner;
        if (!available(owner)) {
            result = new Result(UNAVAILABLE, 0, 0, 0, 0, cursor);
            block.setChanged();
            return;
        }
        if (refill) inferMatter(owner);

        ArrayList<Request> needs = new ArrayList<>();
        boolean missing = false, conflict = false;
        // A stone machine never requests inputs.
        if (refill && profile(owner) != 5) {
            if (owner instanceof RanchBlockEntity ranch) {
                // Keyed by food slot, so two samples sharing a slot request only the larger of
                // their costs, each at least target.
                TreeMap<Integer, Integer> foods = new TreeMap<>();
                for (int i = 0; i < ranch.sampleCapacity(); i++) {
                    RanchProfile profile = RanchProfile.sample(ranch.getItem(RanchBlockEntity.SAMPLES[i]));
                    if (profile != null) foods.merge(profile.foodSlot,
                            SampleExpansion.cost(profile.matter, ranch.expansion()), Math::max);
                }
                for (var food : foods.entrySet()) {
                    var item = switch (food.getKey()) {
                        case 0 -> Items.WHEAT;
                        case 16 -> Items.CARROT;
                        default -> Items.WHEAT_SEEDS;
                    };
                    needs.add(new Request(food.getKey(), new ItemStack(item), Math.max(target, food.getValue())));
                }
            } else if (owner instanceof ThermalMachineBlockEntity) {
                needs.add(new Request(0, new ItemStack(RenroVel.QUANTUM_CRYSTAL), target));
                // Prismarine is four times target, capped at 64: target 8 asks for 32, target 16
                // asks for 64.
                needs.add(new Request(1, new ItemStack(Items.PRISMARINE_CRYSTALS), Math.min(64, target * 4)));
                needs.add(new Request(2, new ItemStack(Items.BLUE_ICE), target));
            } else if (owner instanceof StabilizerControllerBlockEntity) {
                needs.add(new Request(0, new ItemStack(StabilizerBlocks.SUPPRESSION_CARTRIDGE), 1));
            } else if (!selectable(owner, sample)) {
                missing = true;
            } else {
                ItemStack current = ((Container) owner).getItem(0);
                // When slot 0 holds a different item, nothing is requested, so the machine is not
                // fed a second item.
                conflict = !current.isEmpty() && !ItemStack.isSameItemSameComponents(current, sample);
                if (!conflict) needs.add(new Request(0, sample, reserve(owner)));
            }
        }
        // Bone meal for slot 12 is requested whenever refill is on and the machine has fertilizer.
        if (refill && owner instanceof ForestryBlockEntity forestry && forestry.hasFertilizer()) {
            needs.add(new Request(12, new ItemStack(Items.BONE_MEAL), target));
        }

        // Outputs are sent only for profile codes 0, 4 and 5; combustion, thermal and stabilizer
        // machines only receive.
        int[] outputs = send && (profile(owner) == 0 || profile(owner) == 4 || profile(owner) == 5)
                ? owner.linkOutputs() : new int[0];

        result = session.transfer(energy(owner), needs, outputs, cursor);
        // The cursor the session returns is stored and passed back on the next transfer call.
        cursor = result.cursor();
        // The session counts everything moved in this game tick across batches, so MOVING shows
        // those totals.
        if (session.received() + session.sent() > 0) {
            result = new Result(QuantumMachineLink.MOVING, session.received(), session.sent(), result.storages(), result.cables(), cursor);
        }
        // Conflict or missing sample replaces only a READY or MISSING status, so moves and other
        // statuses are still shown.
        if ((result.status() == QuantumMachineLink.READY || result.status() == QuantumMachineLink.MISSING) && (conflict || missing)) {
            result = new Result(conflict ? CONFLICT : NEED_SAMPLE, result.received(), result.sent(),
                    result.storages(), result.cables(), cursor);
        }
        block.setChanged();
    }

    /**
     * The cursor is written, but load resets it to 0; result and session are not saved.
     */
    public void save(ValueOutput output) {
        ValueOutput view = output.child("item_link");
        view.putBoolean("enabled", enabled);
        view.putBoolean("send", send);
        view.putBoolean("refill", refill);
        view.putInt("target", target);
        view.putInt("clock", clock);
        view.putInt("cursor", cursor);
        view.store("sample", ItemStack.OPTIONAL_CODEC, sample);
    }

    /**
     * True when any setting differs from its default.
     */
    public boolean hasSettings() {
        return enabled || !send || !refill || target != 16 || !sample.isEmpty();
    }

    public void load(ValueInput input) {
        // A missing child gives the defaults. Target is clamped to 1–64, clock to 0–9, and a
        // loaded sample is cut to a count of 1.
        ValueInput view = input.childOrEmpty("item_link");
        enabled = view.getBooleanOr("enabled", false);
        send = view.getBooleanOr("send", true);
        refill = view.getBooleanOr("refill", true);
        target = Math.clamp(view.getIntOr("target", 16), 1, 64);
        clock = Math.clamp(view.getIntOr("clock", 0), 0, 9);
        cursor = 0;
        lastTick = Long.MIN_VALUE;
        session = null;
        sessionTick = Long.MIN_VALUE;
        sample = view.read("sample", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
        if (!sample.isEmpty()) sample = sample.copyWithCount(1);
        result = new Result(enabled ? QuantumMachineLink.READY : QuantumMachineLink.MANUAL, 0, 0, 0, 0, 0);
    }
}
