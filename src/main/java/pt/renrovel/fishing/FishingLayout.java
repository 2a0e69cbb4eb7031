/*
 * Describes the structure as 125 cells in controller-relative coordinates: x runs -2..2 across, y
 * 0..4 up and z 0..4 backwards, with the controller at the origin. kind classifies each cell, and
 * position turns a cell into a world position for a given facing.
 */
package pt.renrovel.fishing;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class FishingLayout {
    public static final int HEIGHT=5,ASSEMBLY_TICKS=240,ASSEMBLY_COST=256; public static final List<Cell> CELLS;
    public enum Kind { AIR, CONTROLLER, CASING, FRAME, GLASS, AERATOR, PORT, WATER_PORT, EMITTER } public record Cell(int x,int y,int z,Kind kind){}
    static { var cells=new ArrayList<Cell>(); for(int y=0;y<HEIGHT;y++) for(int z=0;z<5;z++) for(int x=-2;x<=2;x++) cells.add(new Cell(x,y,z,kind(x,y,z))); CELLS=List.copyOf(cells); }
    /**
     * Special cells are checked first; after that, edges counts how many axes lie on the boundary.
     * For example, (2,0,2) has x and y on the boundary, so it becomes FRAME. Remaining top and
     * bottom cells are casing, side and end walls are glass, and the interior is air.
     */
    public static Kind kind(int x,int y,int z){ if(x==0&&y==0&&z==0)return Kind.CONTROLLER; if(x==0&&y==0&&z==2)return Kind.EMITTER; if(Math.abs(x)==2&&y==1&&z==2)return Kind.PORT; if(x==0&&y==1&&z==4)return Kind.WATER_PORT; if(Math.abs(x)==2&&y==2&&z==2)return Kind.AERATOR; int edges=(Math.abs(x)==2?1:0)+(y==0||y==4?1:0)+(z==0||z==4?1:0); if(edges>=2)return Kind.FRAME; if(y==0||y==4)return Kind.CASING; return Math.abs(x)==2||z==0||z==4?Kind.GLASS:Kind.AIR; }
    /**
     * x steps clockwise of the facing, y steps up, and z steps away from the facing.
     */
    public static BlockPos position(BlockPos root,Direction face,Cell c){ return root.relative(face.getClockWise(),c.x).above(c.y).relative(face.getOpposite(),c.z); }
    public static List<Cell> ports(){ return CELLS.stream().filter(c->c.kind==Kind.PORT).toList(); }
    public static BlockPos waterPort(BlockPos root,Direction face){ return position(root,face,new Cell(0,1,4,Kind.WATER_PORT)); }
    private FishingLayout(){}
}
