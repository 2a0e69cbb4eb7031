/*
 * Block for every non-controller piece of the Nexus structure, each instance carrying its layout
 * kind and a FORMED state. Formed parts stop drawing their block model. Using a part with an empty
 * hand opens the menu of its controller, found through the part's block entity, while holding a
 * block lets normal placement proceed.
 */
package pt.renrovel.nexus;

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

public final class NexusPartBlock extends BaseEntityBlock {
    /**
     * Written by the part entity's claim, which sets it to the hidden flag the controller passes
     * when binding.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public final NexusLayout.Kind kind;

    public NexusPartBlock(NexusLayout.Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Parts of a formed structure are not drawn with their own block model.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NexusPartBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding a block passes so the held block can be placed against the part. Otherwise the
        // use is retried as an empty-hand use, which reaches useWithoutItem.
        return AssemblerBlock.holdsBlock(player) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (AssemblerBlock.holdsBlock(player))
            return InteractionResult.PASS;
        // Only the server opens the menu, and only when the part is bound to a loaded, live
        // controller. SUCCESS is returned on both sides even when nothing opens.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof NexusPartBlockEntity part
                && part.root() != null)
            player.openMenu(part.root());
        return InteractionResult.SUCCESS;
    }
}
