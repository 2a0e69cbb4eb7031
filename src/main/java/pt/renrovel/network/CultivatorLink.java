/*
 * Holds one Cultivator's settings and runtime state for pulling seeds and bone meal from its
 * network and pushing its output slots out. tick runs at most once per game tick while enabled
 * and, once its clock reaches an interval set by the highest upgrade level, opens a
 * QuantumMachineLink session with a budget and calls transfer. refillBatch may call transfer again
 * in that same tick while budget remains. transfer first moves matching items from the machine's
 * own outputs into its seed slots, then hands requests and output slots to the session. configure,
 * value, save and load serve the menu and saved data, and each setting change or load drops any
 * open session and resets the shown result.
 */
package pt.renrovel.network;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.block.QuantumCultivatorBlockEntity;
import pt.renrovel.machine.MachineUpgrade;

/// Optional network automation for the Cultivator: refills the four seed
/// slots and the bone meal slot, and sends the output slots away.
public final class CultivatorLink {
    /**
     * Default seed for crop slots 0 to 3, used as the sample when that slot is empty.
     */
    private static final Item[] SEEDS = {
            Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT_SEEDS};
    /**
     * Slots 4 to 12 are outputs; reserve pulls seeds from them and the session sends from them.
     */
    private static final int[] OUTPUTS = {4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * The only seed and bone meal targets step moves between.
     */
    private static final int[] TARGETS = {1, 4, 8, 16, 32, 64};

    /**
     * Defaults match load's fallbacks; crops is a bitmask of the four crop slots to refill, bit 0
     * for slot 0.
     */
    private boolean enabled, send = true, refill = true, bone = true;
    /**
     * clock counts ticks toward the next session; cursor is passed into each session transfer and
     * replaced by the one it returns.
     */
    private int crops = 1, seeds = 16, meal = 16, clock, cursor;
    private QuantumMachineLink.Session session;
    /**
     * Stamps the tick a session opened so refillBatch reuses it only within that tick.
     */
    private long sessionTick = Long.MIN_VALUE;
    /**
     * Keeps tick from running twice in one game tick.
     */
    private long lastTick = Long.MIN_VALUE;
    private QuantumMachineLink.Result result =
            new QuantumMachineLink.Result(0, 0, 0, 0, 0, 0);

    public boolean enabled() {
        return enabled;
    }

    /**
     * Menu field codes 18 to 29 map to the settings and the last result; any other code reads 0.
     */
    public int value(int field) {
        return switch (field) {
            case 18 -> enabled ? 1 : 0;
            case 19 -> send ? 1 : 0;
            case 20 -> refill ? 1 : 0;
            case 21 -> crops;
            case 22 -> seeds;
            case 23 -> bone ? 1 : 0;
            case 24 -> meal;
            case 25 -> result.status();
            case 26 -> result.received();
            case 27 -> result.sent();
            case 28 -> result.storages();
            case 29 -> result.cables();
            default -> 0;
        };
    }

    /// Applies a menu action and resets the link state; returns false for
    /// unknown actions.
    public boolean configure(int action) {
        switch (action) {
            case 0 -> enabled = !enabled;
            case 1 -> send = !send;
            case 2 -> refill = !refill;
            // Actions 3 to 6 flip crop bits 0 to 3; action 5 flips bit 2, so crops 1 becomes 1 ^ 4
            // = 5.
            case 3, 4, 5, 6 -> crops ^= 1 << (action - 3);
            // Action 7 steps the target down and 8 steps it up.
            case 7, 8 -> seeds = step(seeds, action == 8);
            case 9 -> bone = !bone;
            case 10, 11 -> meal = step(meal, action == 11);
            default -> {
                return false;
            }
        }
        // Dropping the session keeps refillBatch from using one opened under old settings; clock 9
        // makes the next tick compare 10 against the interval.
        session = null;
        sessionTick = Long.MIN_VALUE;
        clock = 9;
        result = new QuantumMachineLink.Result(enabled ? QuantumMachineLink.READY : QuantumMachineLink.MANUAL, 0, 0, 0, 0, cursor);
        return true;
    }

    /**
     * Moves to the next larger or smaller entry of TARGETS, stopping at 64 and 1; a value between
     * entries snaps to a neighbour, so 20 steps up to 32 and down to 16.
     */
    private static int step(int current, boolean next) {
        if (next) {
            for (int candidate : TARGETS) if (candidate > current) return candidate;
            return 64;
        }
        for (int index = TARGETS.length - 1; index >= 0; index--) {
            if (TARGETS[index] < current) return TARGETS[index];
        }
        return 1;
    }

    public void tick(ServerLevel level, QuantumCultivatorBlockEntity farm) {
        // Skips a repeat call in the same game tick and a farm that is dismantling, removed or no
        // longer the block entity at its position.
        if (!enabled || lastTick == level.getGameTime() || farm.isDismantling()
                || farm.isRemoved() || level.getBlockEntity(farm.getBlockPos()) != farm) {
            return;
        }
        lastTick = level.getGameTime();
        // Each tick that runs drops the previous session, so refillBatch only sees one opened
        // during the current tick.
        session = null;
        // The highest of the three upgrade levels, at least 1, sets both the interval and the
        // budget.
        int modules = Math.max(1, Math.max(farm.core().level(MachineUpgrade.SPEED),
                Math.max(farm.core().level(MachineUpgrade.EFFICIENCY),
                        farm.core().level(MachineUpgrade.CAPACITY))));
        // clock rises by one each tick and resets to 0 once it reaches the interval.
        if (++clock < MachineItemLink.interval(modules)) return;
        clock = 0;
        session = new QuantumMachineLink.Session(level, farm.getBlockPos(), farm,
                MachineItemLink.budget(farm.core().tier().number(), modules));
        sessionTick = level.getGameTime();
        transfer(farm);
    }

    /**
     * An extra pass, allowed only on the tick the session opened and while its budget lasts.
     */
    public void refillBatch(ServerLevel level, QuantumCultivatorBlockEntity farm) {
        if (enabled && session != null && sessionTick == level.getGameTime()
                && session.remaining() > 0 && !farm.isRemoved()) {
            transfer(farm);
        }
    }

    private void transfer(QuantumCultivatorBlockEntity farm) {
        ArrayList<QuantumMachineLink.Request> requests = new ArrayList<>();
        // For each selected crop, local outputs are moved in first, then a request for that slot
        // with the same sample and target is queued.
        if (refill) {
            for (int crop = 0; crop < 4; crop++) {
                if ((crops & 1 << crop) == 0) continue;
                ItemStack stored = farm.getItem(crop);
                // An empty slot falls back to the crop's default seed; otherwise the held item
                // with count 1 is the sample, keeping its components.
                ItemStack sample = stored.isEmpty() ? new ItemStack(SEEDS[crop])
                        : stored.copyWithCount(1);
                reserve(farm, crop, sample, seeds);
                requests.add(new QuantumMachineLink.Request(crop, sample, seeds));
            }
        }
        // Bone meal is requested for slot 17 only when refill and bone are both on and the farm
        // reports fertilizer; its current stack, or plain bone meal, is the sample.
        if (refill && bone && farm.hasFertilizer()) {
            ItemStack stored = farm.getItem(17);
            requests.add(new QuantumMachineLink.Request(17,
                    stored.isEmpty() ? new ItemStack(Items.BONE_MEAL) : stored, meal));
        }
        // Output slots are offered only while send is on; an empty array sends nothing.
        result = session.transfer(farm.energy(), requests,
                send ? OUTPUTS : new int[0], cursor);
        cursor = result.cursor();
        // When anything moved, the shown result becomes MOVING with the session's received and
        // sent counts.
        if (session.received() + session.sent() > 0) {
            result = new QuantumMachineLink.Result(QuantumMachineLink.MOVING, session.received(),
                    session.sent(), result.storages(), result.cables(), cursor);
        }
        farm.setChanged();
    }

    /// Moves items matching [sample] from the output slots into the input
    /// slot until it holds [target] items.
    private static void reserve(QuantumCultivatorBlockEntity farm, int input,
            ItemStack sample, int target) {
        // Target 16 with 10 held and matching outputs of 4 and 5: the first pull takes min(6, 4) =
        // 4 for 14, the next takes min(2, 5) = 2 for 16, and the loop stops.
        int input_count = farm.getItem(input).getCount();
        for (int slot : OUTPUTS) {
            if (input_count >= target) break;
            ItemStack output = farm.getItem(slot);
            if (output.isEmpty() || !ItemStack.isSameItemSameComponents(sample, output)) {
                continue;
            }
            ItemStack pulled = farm.removeItem(slot, Math.min(target - input_count,
                    output.getCount()));
            if (!pulled.isEmpty()) {
                ItemStack current = farm.getItem(input);
                // Growing the existing stack in place bypasses setItem, so setChanged is called
                // directly.
                if (current.isEmpty()) {
                    farm.setItem(input, pulled);
                } else {
                    current.grow(pulled.getCount());
                    farm.setChanged();
                }
                input_count += pulled.getCount();
            }
        }
    }

    /**
     * Settings live under a quantum_link child; lastTick, the session and the result are not
     * saved.
     */
    public void save(ValueOutput out) {
        ValueOutput link = out.child("quantum_link");
        link.putBoolean("enabled", enabled);
        link.putBoolean("send", send);
        link.putBoolean("refill", refill);
        link.putBoolean("bone", bone);
        link.putInt("crops", crops);
        link.putInt("seeds", seeds);
        link.putInt("meal", meal);
        link.putInt("clock", clock);
        link.putInt("cursor", cursor);
    }

    public void load(ValueInput in) {
        ValueInput link = in.childOrEmpty("quantum_link");
        enabled = link.getBooleanOr("enabled", false);
        send = link.getBooleanOr("send", true);
        refill = link.getBooleanOr("refill", true);
        bone = link.getBooleanOr("bone", true);
        // Loaded values are clamped: crops to four bits, targets to 1 to 64, clock to 0 to 9, and
        // cursor to 0 to 8 by floorMod, so a saved -1 becomes 8.
        crops = link.getIntOr("crops", 1) & 15;
        seeds = Math.clamp(link.getIntOr("seeds", 16), 1, 64);
        meal = Math.clamp(link.getIntOr("meal", 16), 1, 64);
        clock = Math.clamp(link.getIntOr("clock", 0), 0, 9);
        cursor = Math.floorMod(link.getIntOr("cursor", 0), 9);
        // Runtime state is reset so the first tick after loading is not skipped as a repeat.
        lastTick = Long.MIN_VALUE;
        session = null;
        sessionTick = Long.MIN_VALUE;
        result = new QuantumMachineLink.Result(enabled ? QuantumMachineLink.READY : QuantumMachineLink.MANUAL, 0, 0, 0, 0, cursor);
    }
}
