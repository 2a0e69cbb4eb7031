package pt.renrovel.library;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralParts;

/**Validation answers what is wrong and exactly which cell is wrong; the per-cell codes also feed the client blueprint.*/
public final class LibraryStructure {
	public enum Status{COMPLETE,MISSING,WRONG,OBSTRUCTED,IN_USE,UNLOADED}

	public record Inspection(Status status,LibraryLayout.Cell cell,int correct){
		public boolean complete(){return status==Status.COMPLETE;}
	}

	/**Single source of truth for both completion and the blueprint. Codes: 0 complete, 1 missing, 2 wrong, 3 claimed by another library, 4 not loaded.*/
	public static int cellStatus(LibraryBlockEntity root,LibraryLayout.Cell cell){
		Level level=root.getLevel();
		BlockPos at=LibraryLayout.position(root.getBlockPos(),root.facing(),cell);
		if(level==null||!level.hasChunkAt(at))
			return 4;
		// Every cell is read through StructuralParts.conform before it is judged.
		BlockState state=StructuralParts.conform(level,at,LibraryBlocks.block(cell.kind()),root.getBlockPos());
		if(cell.kind()==LibraryLayout.Kind.AIR)
			return state.isAir()?0:2;
		if(cell.kind()==LibraryLayout.Kind.CONTROLLER)
			return level.getBlockEntity(at)==root?0:2;
		if(!state.is(LibraryBlocks.block(cell.kind())))
			return state.isAir()?1:2;
		if(!(level.getBlockEntity(at) instanceof LibraryPartBlockEntity part))
			return 2;
		BlockPos owner=part.owner();
		// A claim by another position counts as in use only while that library exists or its chunk
		// is unloaded. Otherwise the stale claim is cleared and the cell passes.
		if(owner!=null&&!owner.equals(root.getBlockPos())){
			if(!level.hasChunkAt(owner)||level.getBlockEntity(owner) instanceof LibraryBlockEntity)
				return 3;
			part.claim(null,false);
		}
		return 0;
	}

	public static Inspection inspect(LibraryBlockEntity root){
		int correct=0;
		for(LibraryLayout.Cell cell:LibraryLayout.CELLS){
			int code=cellStatus(root,cell);
			if(code!=0)
				return new Inspection(code==4?Status.UNLOADED:code==3?Status.IN_USE:code==1?Status.MISSING:cell.kind()==LibraryLayout.Kind.AIR?Status.OBSTRUCTED:Status.WRONG,cell,correct);
			correct++;
		}
		return new Inspection(Status.COMPLETE,null,correct);
	}

	/**Claims every loaded part cell for this root and sets its formed state.*/
	public static void bind(LibraryBlockEntity root,boolean hidden){
		Level level=root.getLevel();
		for(LibraryLayout.Cell cell:LibraryLayout.CELLS){
			// Air and controller cells carry no part entity to claim.
			if(cell.kind()==LibraryLayout.Kind.AIR||cell.kind()==LibraryLayout.Kind.CONTROLLER)
				continue;
			BlockPos at=LibraryLayout.position(root.getBlockPos(),root.facing(),cell);
			if(level.hasChunkAt(at)&&level.getBlockEntity(at) instanceof LibraryPartBlockEntity part)
				part.claim(root.getBlockPos(),hidden);
		}
	}

	/**Only claims pointing back to this root are removed.*/
	public static void unbind(LibraryBlockEntity root){
		Level level=root.getLevel();
		if(level==null)
			return;
		for(LibraryLayout.Cell cell:LibraryLayout.CELLS){
			BlockPos at=LibraryLayout.position(root.getBlockPos(),root.facing(),cell);
			// Claims held by other roots are left alone.
			if(level.hasChunkAt(at)&&level.getBlockEntity(at) instanceof LibraryPartBlockEntity part&&root.getBlockPos().equals(part.owner()))
				part.claim(null,false);
		}
	}

	private LibraryStructure(){}
}
