/*
 * Lets adjacency lookups treat a formed fishing tower's port blocks as its controller. A port
 * position resolves to the controller position when its bound root reports a valid structure. A
 * controller's neighbour set is widened with every block touching any of its port cells. The set
 * keeps insertion order and drops duplicates, so several ports reaching the same block add it
 * once.
 */
package pt.renrovel.fishing;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves fishing-tower ports to their canonical controller position.
 */
public final class FishingPorts {
	public static boolean isPort(BlockState state) {
		return state.getBlock() instanceof FishingPartBlock block && block.kind == FishingLayout.Kind.PORT;
	}

	/**
	 * Falls back to the given position when the chunk is unloaded, the block is not a port, or its
	 * root is missing or not a valid structure.
	 */
	public static BlockPos canonical(LevelReader level, BlockPos pos) {
		if (level.hasChunkAt(pos) && isPort(level.getBlockState(pos))
				&& level.getBlockEntity(pos) instanceof FishingPartBlockEntity part) {
			FishingBlockEntity root = part.root();
			if (root != null && root.validStructure()) {
				return root.getBlockPos();
			}
		}
		return pos;
	}

	public static Iterable<BlockPos> neighbours(LevelReader level, BlockPos pos, Iterable<BlockPos> ordinary) {
		java.util.LinkedHashSet<BlockPos> out = new java.util.LinkedHashSet<>();
		for (BlockPos at : ordinary)
			out.add(canonical(level, at));
		if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof FishingBlockEntity root && root.validStructure()) {
			for (FishingLayout.Cell cell : FishingLayout.ports()) {
				for (Direction direction : Direction.values())
					out.add(canonical(level,
							FishingLayout.position(pos, root.facing(), cell).relative(direction)));
			}
		}
		return out;
	}

	private FishingPorts() {
	}
}
