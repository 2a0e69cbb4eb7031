/*
 * Stores the position of the library controller that claimed this cell, saved as a long under
 * "library", and resolves it to the live controller on demand. claim updates the owner and the
 * block's FORMED state together, and removing the cell invalidates the owner's structure.
 */
package pt.renrovel.library;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**Remembers which library controller owns this cell.*/
public final class LibraryPartBlockEntity extends BlockEntity {
	private BlockPos owner;

	public LibraryPartBlockEntity(BlockPos pos,BlockState state){super(LibraryBlocks.PART_ENTITY,pos,state);}

	public BlockPos owner(){return owner;}

	public LibraryBlockEntity root(){
		// Yields null unless the owner's chunk is loaded and a LibraryBlockEntity that isn't
		// removed sits there, so callers never get an unrelated block entity.
		return owner!=null&&level!=null&&level.hasChunkAt(owner)&&level.getBlockEntity(owner) instanceof LibraryBlockEntity root&&!root.isRemoved()?root:null;
	}

	public void claim(BlockPos root,boolean hidden){
		// Compared before the assignment; passing null clears ownership.
		boolean changed=!Objects.equals(owner,root);
		owner=root==null?null:root.immutable();

		/**Mirror the formed state onto the block so its model hides while the structure is formed.*/
		if(level!=null&&!level.isClientSide()&&getBlockState().getValue(LibraryPartBlock.FORMED)!=hidden){
			level.setBlock(worldPosition,getBlockState().setValue(LibraryPartBlock.FORMED,hidden),Block.UPDATE_CLIENTS);
			changed=true;
		}

		// Marked for saving only when the owner or the formed state actually changed.
		if(changed)
			setChanged();
	}

	@Override
	protected void saveAdditional(ValueOutput output){
		super.saveAdditional(output);
		if(owner!=null)
			output.putLong("library",owner.asLong());
	}

	@Override
	protected void loadAdditional(ValueInput input){
		super.loadAdditional(input);
		owner=input.getLong("library").map(BlockPos::of).orElse(null);
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos,BlockState old){
		// Resolved before removal, while the owner can still be found, so its structure gets
		// invalidated.
		LibraryBlockEntity root=root();
		if(root!=null)
			root.invalidateStructure();
		super.preRemoveSideEffects(pos,old);
	}
}
