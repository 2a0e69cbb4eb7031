/*
 * Defines the block for one cell of the extractor shell, with a FORMED state flag and an
 * EchoPartBlockEntity attached to each placed cell. EchoPartBlockEntity.claim sets FORMED on the
 * server, and this block then renders as nothing instead of its model. Clicking a cell while
 * holding a block passes the click on, so the block can be placed against the shell. A click
 * without one opens the menu of the controller that the cell's block entity resolves through
 * root().
 */
package pt.renrovel.echo;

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

/** A cell of the extractor shell.  It renders invisibly while the structure is formed. */
public final class EchoPartBlock extends BaseEntityBlock {
    /**
     * Starts false and is only switched by EchoPartBlockEntity.claim on the server.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /**
     * Role of this cell in the layout; EchoPorts.isPort compares it against PORT.
     */
    public final EchoLayout.Kind kind;

    public EchoPartBlock(EchoLayout.Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // A freshly placed cell is unformed, so it renders with its normal model until a
        // controller binds it.
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EchoPartBlockEntity(pos, state);
    }

    /**
     * TRY_WITH_EMPTY_HAND makes the game fall through to useWithoutItem, so holding a non-block
     * item still opens the menu.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Held blocks pass through so they can be placed against the shell.
        return AssemblerBlock.holdsBlock(player) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (AssemblerBlock.holdsBlock(player)) return InteractionResult.PASS;
        // A shell cell opens its controller's menu.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof EchoPartBlockEntity part && part.root() != null)
            player.openMenu(part.root());
        // SUCCESS is returned on both sides even when no controller is found, so the click is
        // always consumed.
        return InteractionResult.SUCCESS;
    }
}
