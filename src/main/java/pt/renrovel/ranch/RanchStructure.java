/*
 * Checks the ranch multiblock against RanchLayout one cell at a time and manages which parts are
 * bound to a controller. checkCell classifies a single cell. inspect walks CELLS in order and
 * stops at the first failing cell. bind and unbind set or clear the owner and FORMED flag on both
 * ranch parts and shared structural parts.
 */
package pt.renrovel.ranch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.assembly.StructuralParts;

public final class RanchStructure {
    /**
     * Internal code for a block that is correct but whose owner or FORMED flag is out of date.
     * cellStatus reports it to callers as 0.
     */
    private static final int NEEDS_BINDING = 5;
    public enum Status { COMPLETE, MISSING, WRONG, OBSTRUCTED, IN_USE, UNLOADED }
    public record Inspection(Status status, RanchLayout.Cell cell, int correct, boolean needsBinding){public Inspection(Status status,RanchLayout.Cell cell,int correct){this(status,cell,correct,false);} public boolean complete(){return status==Status.COMPLETE;}}

    public static int cellStatus(RanchBlockEntity root,RanchLayout.Cell cell){int status=checkCell(root,cell);return status==NEEDS_BINDING?0:status;}

    // 0 correct, 1 missing, 2 wrong or obstructed, 3 owned by another structure, 4 unloaded, NEEDS_BINDING correct but not bound
    private static int checkCell(RanchBlockEntity root,RanchLayout.Cell cell){
        Level l=root.getLevel(); BlockPos at=RanchLayout.position(root.getBlockPos(),root.facing(),cell);
        if(l==null||!l.hasChunkAt(at)) return 4;
        // The checks below use the state returned by StructuralParts.conform.
        BlockState state=StructuralParts.conform(l,at,RanchBlocks.block(cell.kind()),root.getBlockPos());
        if(cell.kind()==RanchLayout.Kind.AIR) return state.isAir()?0:2;
        // The controller cell passes only if it holds this very controller entity.
        if(cell.kind()==RanchLayout.Kind.CONTROLLER) return l.getBlockEntity(at)==root?0:2;
        if(!state.is(RanchBlocks.block(cell.kind()))) return state.isAir()?1:2;
        // A matching block whose entity is neither part type counts as wrong.
        BlockEntity entity=l.getBlockEntity(at); if(!(entity instanceof RanchPartBlockEntity)&&!(entity instanceof pt.renrovel.assembly.StructuralPartBlockEntity)) return 2;
        BlockPos owner=pt.renrovel.assembly.AssemblyBlueprint.owner(entity);
        if(owner!=null&&!owner.equals(root.getBlockPos())){
            // A part claimed by another position is released when that position is loaded and
            // AssemblyBlueprint.from returns null for it. Otherwise, including when that owner's
            // chunk is unloaded, the cell counts as in use.
            if(l.hasChunkAt(owner)&&pt.renrovel.assembly.AssemblyBlueprint.from(owner,l.getBlockState(owner))==null){claim(entity,null,false);return NEEDS_BINDING;}
            return 3;
        }
        if(owner==null) return NEEDS_BINDING;
        boolean hidden=entity instanceof pt.renrovel.assembly.StructuralPartBlockEntity?state.getValue(pt.renrovel.assembly.StructuralPartBlock.FORMED):state.getValue(RanchPartBlock.FORMED);
        // A bound part is correct only when its FORMED flag matches whether assembly() is
        // positive; otherwise it needs rebinding.
        return hidden==root.assembly()>0?0:NEEDS_BINDING;
    }

    public static Inspection inspect(RanchBlockEntity root){
        int correct=0; boolean needsBinding=false;
        for(RanchLayout.Cell cell:RanchLayout.CELLS){
            int status=checkCell(root,cell);
            // Cells that need binding still count as correct, but they set the flag that a
            // complete inspection reports.
            if(status==NEEDS_BINDING){needsBinding=true;correct++;continue;}
            if(status==0){correct++;continue;}
            // Status 2 means OBSTRUCTED for air cells and WRONG for the rest. For example, a
            // missing third cell gives MISSING for that cell with correct=2.
            Status reason=switch(status){case 1->Status.MISSING;case 3->Status.IN_USE;case 4->Status.UNLOADED;default->cell.kind()==RanchLayout.Kind.AIR?Status.OBSTRUCTED:Status.WRONG;};
            return new Inspection(reason,cell,correct);
        }
        return new Inspection(Status.COMPLETE,null,correct,needsBinding);
    }

    public static void bind(RanchBlockEntity root,boolean hidden){
        Level l=root.getLevel();
        // Air and controller cells are skipped, as are unloaded cells. claim ignores entities that
        // are not part entities.
        for(RanchLayout.Cell c:RanchLayout.CELLS) if(c.kind()!=RanchLayout.Kind.AIR&&c.kind()!=RanchLayout.Kind.CONTROLLER){BlockPos at=RanchLayout.position(root.getBlockPos(),root.facing(),c);if(l.hasChunkAt(at))claim(l.getBlockEntity(at),root.getBlockPos(),hidden);}
    }

    public static void unbind(RanchBlockEntity root){
        Level l=root.getLevel(); if(l==null)return;

        // Clears only the parts whose owner is this controller, so parts held by another structure
        // are left alone.
        for(RanchLayout.Cell c:RanchLayout.CELLS){BlockPos at=RanchLayout.position(root.getBlockPos(),root.facing(),c);if(l.hasChunkAt(at)&&root.getBlockPos().equals(pt.renrovel.assembly.AssemblyBlueprint.owner(l.getBlockEntity(at))))claim(l.getBlockEntity(at),null,false);}
    }
    private static void claim(BlockEntity part,BlockPos owner,boolean hidden){
        // Sends the claim to whichever of the two part entity types is present.
        if(part instanceof RanchPartBlockEntity p)p.claim(owner,hidden);else if(part instanceof pt.renrovel.assembly.StructuralPartBlockEntity structural)structural.claim(owner,hidden);
    }
    private RanchStructure(){}
}
