/*
 * Provides the block for the ranch's non-controller pieces, each tagged with a layout kind and a
 * FORMED flag. Formed parts render nothing. Right-clicking a part opens the menu of its loaded
 * controller, except when the player holds a block, in which case the interaction passes so the
 * block can be placed.
 */
package pt.renrovel.ranch;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import pt.renrovel.crafting.AssemblerBlock;

public final class RanchPartBlock extends BaseEntityBlock {
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public final RanchLayout.Kind kind;
    public RanchPartBlock(RanchLayout.Kind kind, BlockBehaviour.Properties p){ super(p); this.kind=kind; registerDefaultState(stateDefinition.any().setValue(FORMED,false)); }
    protected void createBlockStateDefinition(StateDefinition.Builder<Block,BlockState> b){b.add(FORMED);}
    protected RenderShape getRenderShape(BlockState s){return s.getValue(FORMED)?RenderShape.INVISIBLE:RenderShape.MODEL;}
    public BlockEntity newBlockEntity(BlockPos p, BlockState s){return new RanchPartBlockEntity(p,s);}
    /**
     * TRY_WITH_EMPTY_HAND lets useWithoutItem handle the click even while the player holds an item
     * that is not a block.
     */
    protected InteractionResult useItemOn(ItemStack stack, BlockState s, Level l, BlockPos p, Player player, InteractionHand hand, BlockHitResult hit){return AssemblerBlock.holdsBlock(player)?InteractionResult.PASS:InteractionResult.TRY_WITH_EMPTY_HAND;}
    protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player player, BlockHitResult hit){
        if(!(AssemblerBlock.holdsBlock(player))){
            // Only the server opens the menu. A part with no live controller still consumes the
            // click.
            if(!l.isClientSide()&&l.getBlockEntity(p) instanceof RanchPartBlockEntity part&&part.root()!=null) player.openMenu(part.root());
            return InteractionResult.SUCCESS;
        }
        else return InteractionResult.PASS;
    }
}
