/*
 * Generator entity whose fuel is a queue of amethyst shards held in a ResonatorCore and mirrored
 * into inventory slot 0. The core's queue observer writes slot 0 whenever the queued count
 * changes, while setChanged and removeItemNoUpdate copy slot 0's count back into the core, so
 * either side can change the fuel. generateEnergy advances the core one step and reports how much
 * its stored energy rose. Queued fuel and burn ticks are saved beside the parent's data, and a
 * load without a fuel_total entry rebuilds the core from the saved values.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.RenroVel;
import pt.renrovel.energy.ResonatorCore;
import pt.renrovel.network.ResonatorFuelStorage;

public final class QuantumResonatorBlockEntity extends CombustionGeneratorBlockEntity {
    private final ResonatorFuelStorage resonanceStorage = new ResonatorFuelStorage(this);

    public QuantumResonatorBlockEntity(BlockPos pos, BlockState state) {
        super(RenroVel.QUANTUM_RESONATOR_ENTITY, pos, state, new ResonatorCore(tierOf(state)));
        // Each change in queue count rewrites slot 0 as a shard stack of that size, or empty when
        // the count is 0.
        core().observeQueue(count -> this.items.set(
                0,
                count == 0 ? ItemStack.EMPTY : new ItemStack(Items.AMETHYST_SHARD, count)
        ));
    }

    public @Override ResonatorCore core() { return (ResonatorCore) super.core(); }

    @Override
    public ResonatorFuelStorage fuelStorage() {
        return resonanceStorage;
    }

    public int insertFuel(int amount) {
        int accepted = core().insertFuel(amount);
        if (accepted > 0) setChanged();
        return accepted;
    }

    @Override protected long generateEnergy() {
        long before = core().energy().stored();
        core().tick();
        // The result is the rise in stored energy over one core tick, so 100 before and 140 after
        // reports 40.
        return core().energy().stored() - before;
    }

    @Override
    public void setChanged() {
        // Syncing is skipped while the core or item list is not yet set; otherwise slot 0 decides
        // the queue, and a non-shard stack counts as 0.
        if (super.core() != null && items != null) {
            core().restoreQueuedFuel(items.get(0).is(Items.AMETHYST_SHARD) ? items.get(0).getCount() : 0);
        }
        super.setChanged();
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Anything other than a shard put into slot 0 is silently dropped; an empty stack is still
        // allowed so the slot can be cleared.
        if (slot == 0 && !stack.isEmpty() && !stack.is(Items.AMETHYST_SHARD)) return;
        super.setItem(slot, stack);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack removed = super.removeItemNoUpdate(slot);
        if (slot == 0 && !removed.isEmpty()) {
            // After a removal the queue follows whatever count is left in slot 0.
            core().restoreQueuedFuel(items.get(0).getCount());
        }
        return removed;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, QuantumResonatorBlockEntity be) {
        CombustionGeneratorBlockEntity.serverTick(level, pos, state, be);
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("queued_fuel", core().queuedFuel());
        out.putInt("burn_ticks", core().burnTicksRemaining());
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing fuel_total reads as -1, and then the core is restored from the saved energy,
        // queued fuel and burn ticks; otherwise the queue is taken from the loaded slot 0.
        if (in.getIntOr("fuel_total", -1) < 0) {
            core().restoreState(in.getLongOr("energy", 0L), in.getIntOr("queued_fuel", 0), in.getIntOr("burn_ticks", 0));
        } else {
            core().restoreQueuedFuel(items.get(0).is(Items.AMETHYST_SHARD) ? items.get(0).getCount() : 0);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState old) {
        super.preRemoveSideEffects(pos, old);
        // When the block is being dismantled, the core's queued fuel is set to zero.
        if (isDismantling()) core().restoreQueuedFuel(0);
    }
}
