/*
 * Maps the port blocks of a valid ranch onto the controller's position, so neighbour lookups treat
 * every port and the controller as one node.
 */
package pt.renrovel.ranch;

import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public final class RanchPorts {
    public static boolean isPort(BlockState state){ return state.getBlock() instanceof RanchPartBlock p && p.kind==RanchLayout.Kind.PORT; }
    public static BlockPos canonical(LevelReader l, BlockPos pos){
        // A position that is unloaded, not a port, or has no part entity is returned unchanged, as
        // is a port whose ranch is not valid.
        if(!l.hasChunkAt(pos)||!isPort(l.getBlockState(pos))||!(l.getBlockEntity(pos) instanceof RanchPartBlockEntity part)) return pos;
        RanchBlockEntity root=part.root(); return root!=null&&root.validStructure()?root.getBlockPos():pos;
    }
    public static Iterable<BlockPos> neighbours(LevelReader l, BlockPos pos, Iterable<BlockPos> ordinary){
        // The LinkedHashSet keeps the original order and drops duplicates. For example, two
        // neighbouring ports of the same ranch both map to the controller's position and appear
        // once.
        LinkedHashSet<BlockPos> out=new LinkedHashSet<>(); for(BlockPos at:ordinary)out.add(canonical(l,at));
        // A valid controller also gains the six neighbours of every port cell, each mapped through
        // canonical.
        if(l.hasChunkAt(pos)&&l.getBlockEntity(pos) instanceof RanchBlockEntity root&&root.validStructure())
            for(RanchLayout.Cell c:RanchLayout.ports()) for(Direction d:Direction.values()) out.add(canonical(l,RanchLayout.position(pos,root.facing(),c).relative(d)));
        return out;
    }
    private RanchPorts(){}
}
