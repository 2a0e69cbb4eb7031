/*
 * Stores the position of the controller a part is bound to and saves it under "ranch", both in
 * world data and in the client update tag. The controller entity is looked up each time it is
 * needed. claim changes the owner and the block's FORMED flag together, and removing the part
 * tells its controller to re-check the structure.
 */
package pt.renrovel.ranch;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class RanchPartBlockEntity extends BlockEntity {
    private BlockPos owner;

    public RanchPartBlockEntity(BlockPos p, BlockState s){ super(RanchBlocks.PART_ENTITY,p,s); }
    public BlockPos owner(){ return owner; }
    /**
     * Returns null when there is no owner or level, when the owner's chunk is unloaded, or when
     * the block entity there is not a ranch controller or has been removed.
     */
    public RanchBlockEntity root(){ return owner!=null&&level!=null&&level.hasChunkAt(owner)&&level.getBlockEntity(owner) instanceof RanchBlockEntity r&&!r.isRemoved()?r:null; }

    public void claim(BlockPos root, boolean hidden){
        // setChanged is called only when the owner or the FORMED state actually changed.
        boolean dirty=!Objects.equals(owner,root);
        // Keeps an immutable copy, because the caller may pass a mutable position.
        owner=root==null?null:root.immutable();
        // Only the server rewrites the block state; UPDATE_CLIENTS sends the new state to clients.
        if(level!=null&&!level.isClientSide()&&getBlockState().getValue(RanchPartBlock.FORMED)!=hidden){
            level.setBlock(worldPosition,getBlockState().setValue(RanchPartBlock.FORMED,hidden),Block.UPDATE_CLIENTS); dirty=true;
        }
        if(dirty) setChanged();
    }

    @Override protected void saveAdditional(ValueOutput o){super.saveAdditional(o); if(owner!=null)o.putLong("ranch",owner.asLong());}
    @Override protected void loadAdditional(ValueInput i){super.loadAdditional(i); owner=i.getLong("ranch").map(BlockPos::of).orElse(null);}
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup){CompoundTag t=new CompoundTag();if(owner!=null)t.putLong("ranch",owner.asLong());return t;}
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket(){return ClientboundBlockEntityDataPacket.create(this);}
    /**
     * Runs before the part disappears, while its owner can still be resolved, so the controller
     * can invalidate its structure.
     */
    @Override public void preRemoveSideEffects(BlockPos p, BlockState old){RanchBlockEntity root=root();if(root!=null)root.invalidateStructure();super.preRemoveSideEffects(p,old);}
}
