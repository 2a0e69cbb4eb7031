/*
 * Checks each cell of the fishing-tower layout against the world for one controller, and claims or
 * releases the part blocks there. checkCell grades a single cell with an internal code. inspect
 * walks the cells in layout order and stops at the first failing one, while cellStatus gives the
 * same grading with the binding code folded into success. bind and unbind write ownership and the
 * formed flag to the parts through claim, which handles both fishing parts and shared structural
 * parts.
 */
package pt.renrovel.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralPartBlockEntity;
import pt.renrovel.assembly.StructuralParts;

/**
 * Inspects and binds the fishing-tower shell.
 */
public final class FishingStructure {
	/** The cell holds the right part, but it still has to be claimed by this controller. */
	private static final int NEEDS_BINDING = 5;

	public enum Status { COMPLETE, MISSING, WRONG, OBSTRUCTED, IN_USE, UNLOADED }

	public record Inspection(Status status, FishingLayout.Cell cell, int correct, boolean needsBinding) {
		public Inspection(Status status, FishingLayout.Cell cell, int correct) {
			this(status, cell, correct, false);
		}

		public boolean complete() {
			return status == Status.COMPLETE;
		}
	}

	/** Inspect one cell for this controller. Returns 0 (complete or only needing binding), 1 (missing),
	 *  2 (wrong or obstructed), 3 (in use) or 4 (unloaded). */
	public static int cellStatus(FishingBlockEntity root, FishingLayout.Cell cell) {
		int status = checkCell(root, cell);
		return status == NEEDS_BINDING ? 0 : status;
	}

	/**
	 * Returns NEEDS_BINDING when the right part is present but unowned, when its owner position no
	 * longer forms a blueprint, or when its formed flag disagrees with the controller's assembly
	 * state.
	 */
	private static int checkCell(FishingBlockEntity root, FishingLayout.Cell cell) {
		net.minecraft.world.level.Level level = root.getLevel();
		BlockPos at = FishingLayout.position(root.getBlockPos(), root.facing(), cell);
		if (level == null || !level.hasChunkAt(at))
			return 4;

		BlockState state = StructuralParts.conform(level, at, FishingBlocks.block(cell.kind()), root.getBlockPos());
		if (cell.kind() == FishingLayout.Kind.AIR)
			return state.isAir() ? 0 : 2;
		if (cell.kind() == FishingLayout.Kind.CONTROLLER)
			return level.getBlockEntity(at) == root ? 0 : 2;
		if (!state.is(FishingBlocks.block(cell.kind())))
			return state.isAir() ? 1 : 2;

		net.minecraft.world.level.block.entity.BlockEntity entity = level.getBlockEntity(at);
		if (!(entity instanceof FishingPartBlockEntity || entity instanceof StructuralPartBlockEntity))
			return 2;

		BlockPos owner = pt.renrovel.assembly.AssemblyBlueprint.owner(entity);
		// A part owned elsewhere is released and counted as unbound when that owner's chunk is
		// loaded but yields no blueprint, so inspecting can change part state; an owner in an
		// unloaded chunk keeps the part in use.
		if (owner != null && !owner.equals(root.getBlockPos())) {
			if (level.hasChunkAt(owner)
					&& pt.renrovel.assembly.AssemblyBlueprint.from(owner, level.getBlockState(owner)) == null) {
				claim(entity, null, false);
				return NEEDS_BINDING;
			}
			return 3;
		}
		if (owner == null)
			return NEEDS_BINDING;
		boolean hidden = entity instanceof StructuralPartBlockEntity
				? state.getValue(pt.renrovel.assembly.StructuralPartBlock.FORMED)
				: state.getValue(FishingPartBlock.FORMED);
		// The part's formed flag must match whether the controller is assembled, e.g. a controller
		// with assembly() above 0 and a part showing FORMED false still needs binding.
		return hidden == root.assembly() > 0 ? 0 : NEEDS_BINDING;
	}

	public static Inspection inspect(FishingBlockEntity root) {
		int correct = 0;
		boolean needsBinding = false;
		for (FishingLayout.Cell cell : FishingLayout.CELLS) {
			int status = checkCell(root, cell);
			if (status == NEEDS_BINDING) {
				needsBinding = true;
			} else if (status != 0) {
				Status problem = switch (status) {
					case 1 -> Status.MISSING;
					case 3 -> Status.IN_USE;
					case 4 -> Status.UNLOADED;
					// Code 2 on an AIR cell means something fills the required gap, so it is
					// reported as obstructed rather than wrong.
					default -> cell.kind() == FishingLayout.Kind.AIR ? Status.OBSTRUCTED : Status.WRONG;
				};
				return new Inspection(problem, cell, correct);
			}
			// Counts cells passed before the first failure, including cells that only need
			// binding.
			correct++;
		}
		return new Inspection(Status.COMPLETE, null, correct, needsBinding);
	}

	public static void bind(FishingBlockEntity root, boolean hidden) {
		net.minecraft.world.level.Level level = root.getLevel();
		for (FishingLayout.Cell cell : FishingLayout.CELLS) {
			if (cell.kind() == FishingLayout.Kind.AIR || cell.kind() == FishingLayout.Kind.CONTROLLER)
				continue;
			BlockPos at = FishingLayout.position(root.getBlockPos(), root.facing(), cell);
			if (level.hasChunkAt(at)) {
				claim(level.getBlockEntity(at), root.getBlockPos(), hidden);
			}
		}
	}

	public static void unbind(FishingBlockEntity root) {
		net.minecraft.world.level.Level level = root.getLevel();
		if (level == null)
			return;
		for (FishingLayout.Cell cell : FishingLayout.CELLS) {
			BlockPos at = FishingLayout.position(root.getBlockPos(), root.facing(), cell);
			if (!level.hasChunkAt(at))
				continue;
			// Only parts whose recorded owner is this controller are released, so parts claimed by
			// another tower are left alone.
			if (root.getBlockPos().equals(pt.renrovel.assembly.AssemblyBlueprint.owner(level.getBlockEntity(at)))) {
				claim(level.getBlockEntity(at), null, false);
			}
		}
	}

	private static void claim(net.minecraft.world.level.block.entity.BlockEntity part, BlockPos owner, boolean hidden) {
		if (part instanceof FishingPartBlockEntity fishingPart)
			fishingPart.claim(owner, hidden);
		else if (part instanceof StructuralPartBlockEntity structuralPart)
			structuralPart.claim(owner, hidden);
	}

	private FishingStructure() {
	}
}
