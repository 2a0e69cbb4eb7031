/*
 * Maps library ports to their controller for network discovery: canonical replaces a port of a
 * valid structure with the controller's position, and neighbours applies that to a block's
 * ordinary neighbours. A valid controller also gains every block next to any of its ports,
 * deduplicated in insertion order.
 */
package pt.renrovel.library;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public final class LibraryPorts {
	public static boolean isPort(BlockState state){return state.getBlock() instanceof LibraryPartBlock part&&part.kind==LibraryLayout.Kind.PORT;}

	/**A port of a valid library is represented by the library root in network discovery.*/
	public static BlockPos canonical(LevelReader level,BlockPos pos){
		// Unloaded chunks, non-ports, ports with no loaded owner and invalid structures keep their
		// own position.
		if(level.hasChunkAt(pos)&&isPort(level.getBlockState(pos))&&level.getBlockEntity(pos) instanceof LibraryPartBlockEntity part&&part.root() instanceof LibraryBlockEntity root&&root.validStructure())
			return root.getBlockPos();
		return pos;
	}

	public static Iterable<BlockPos> neighbours(LevelReader level,BlockPos pos,Iterable<BlockPos> ordinary){
		LinkedHashSet<BlockPos> out=new LinkedHashSet<>();
		for(BlockPos at:ordinary)
			out.add(canonical(level,at));

		/**A valid controller also reaches every block next to its ports.*/
		if(level.hasChunkAt(pos)&&level.getBlockEntity(pos) instanceof LibraryBlockEntity root&&root.validStructure())
			for(LibraryLayout.Cell port:LibraryLayout.ports())
				for(Direction direction:Direction.values())
					out.add(canonical(level,LibraryLayout.position(pos,root.facing(),port).relative(direction)));
		return out;
	}

	private LibraryPorts(){}
}
