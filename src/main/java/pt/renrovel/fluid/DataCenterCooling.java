/*
 * Tracks whether a tier-3 storage controller is cooled by its own water or by an external pair of
 * cryofluid tanks, and runs the cold-to-hot exchange. The FluidPair gets a 324000 capacity, a
 * liveness check allowing changes only server-side on the live tier-3 block entity, and a change
 * callback that marks the owner dirty and syncs it. cycle resets moved each call and exchanges
 * STEP on each side only with external cooling chosen and fans running.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.block.QuantumStorageBlock;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.block.StoragePartBlock;
import pt.renrovel.block.StoragePartBlockEntity;

/** Owns the cold/hot cryofluid cycle of Data Center cooling. */
public final class DataCenterCooling {
	/** Fluid amount exchanged on each side per cooling cycle. */
	public static final long STEP = 2025L;
	public final FluidPair fluids;
	private final QuantumStorageBlockEntity owner;
	private boolean external, selected;
	private long moved;

	public DataCenterCooling(QuantumStorageBlockEntity owner) {
		this.owner = owner;
		fluids = new FluidPair(() -> QuantumFluids.COLD, () -> QuantumFluids.HOT, 324000L,
				this::live, this::changed);
	}

	private boolean live() {
		var level = owner.getLevel();
		return level != null && !level.isClientSide() && !owner.isRemoved()
				&& level.getBlockEntity(owner.getBlockPos()) == owner && owner.tier() == 3;
	}

	private void changed() {
		// The first time cold fluid arrives while the owner has no water and no source was chosen,
		// external cooling is picked automatically; selected then stops this from repeating or
		// overriding setExternal.
		if (!selected && fluids.input.amount > 0 && owner.water() == 0) {
			external = true;
			selected = true;
		}
		owner.setChanged();
		owner.syncCooling();
	}

	public boolean external() {
		return external;
	}

	public void setExternal(boolean value) {
		external = value;
		selected = true;
		owner.setChanged();
		owner.syncCooling();
	}

	/** Whether the configured cooling source can fund Data Center operation. */
	public boolean available() {
		// Internal cooling needs the water level at exactly 1000.
		return external ? fluids.canCycle(STEP) : owner.water() == 1000;
	}

	public long moved() {
		return moved;
	}

	public boolean cycle(boolean fansWillRun) {
		moved = 0;
		if (!external || !fansWillRun)
			return false;
		if (fluids.cycle(STEP)) {
			moved = STEP;
			return true;
		}
		return false;
	}

	/**
	 * Checks run in order and the first failing one wins: 0 for internal cooling, 5 unformed, 3
	 * output too full to take STEP, 2 input below STEP, 4 stored energy below the cooling cost,
	 * otherwise 1.
	 */
	public int status() {
		if (!external)
			return 0;
		if (!owner.isStructureFormed())
			return 5;
		if (fluids.capacity - fluids.output.amount < STEP)
			return 3;
		if (fluids.input.amount < STEP)
			return 2;
		if (owner.energy().stored() < owner.core().coolingCost())
			return 4;
		return 1;
	}

	public net.fabricmc.fabric.api.transfer.v1.storage.Storage<FluidVariant> port(BlockPos physical, Direction side) {
		if (side == null || owner.tier() != 3)
			return null;
		BlockPos root = owner.getBlockPos();
		Direction front = owner.getBlockState().getValue(QuantumStorageBlock.FACING);
		boolean input;
		// The controller block takes input on its front face and gives output on its bottom face;
		// its other faces expose nothing.
		if (physical.equals(root)) {
			if (side == front)
				input = true;
			else if (side == Direction.DOWN)
				input = false;
			else {
				return null;
			}
		} else {
			var level = owner.getLevel();
			if (level == null || !(level.getBlockEntity(physical) instanceof
					StoragePartBlockEntity part) || part.controller() != owner
					|| side != front.getOpposite()) {
				return null;
			}
			// A part of this controller exposes a port only on the face opposite the front, role
			// 17 as input and 26 as output.
			int role = part.getBlockState().getValue(StoragePartBlock.PART);
			if (role == 17)
				input = true;
			else if (role == 26)
				input = false;
			else {
				return null;
			}
		}
		var store = input ? fluids.input : fluids.output;
		// The port only inserts into the input and only extracts from the output; its guard
		// requires liveness, a formed structure and, for a part, that it still belongs to this
		// controller.
		return new FluidPort(store, input, !input, () -> {
			if (!live() || !owner.isStructureFormed())
				return false;
			if (!physical.equals(root)) {
				var part = owner.getLevel().getBlockEntity(physical);
				return part instanceof StoragePartBlockEntity p && p.base() == owner;
			}
			return true;
		});
	}

	public void save(ValueOutput out) {
		out.putBoolean("external", external);
		out.putBoolean("selected", selected);
		fluids.save(out);
	}

	public void load(ValueInput in) {
		fluids.load(in);
		external = in.getBooleanOr("external", false);
		// When selected is absent it defaults to the loaded external value.
		selected = in.getBooleanOr("selected", external);
		moved = 0;
	}
}
