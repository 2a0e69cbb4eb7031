/*
 * Block for the five passive shell parts. Each instance carries its layout Kind and a FORMED state
 * that hides its model while the structure is built. A ForestryPartBlockEntity remembers the
 * owning controller. Right-clicking with anything other than a held block opens that controller's
 * menu.
 */
package pt.renrovel.forestry;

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

/** Passive multiblock part; hidden while the structure is formed. */
public final class ForestryPartBlock extends BaseEntityBlock {
    /**
     * FORMED starts false and is switched by ForestryPartBlockEntity.claim.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    public final ForestryLayout.Kind kind;

    public ForestryPartBlock(ForestryLayout.Kind kind, BlockBehaviour.Properties properties) {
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
        // Formed parts render no model.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ForestryPartBlockEntity(pos, state);
    }

    /**
     * PASS lets a held block be used normally. TRY_WITH_EMPTY_HAND hands the click on to
     * useWithoutItem below.
     */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos position, Player player, InteractionHand hand, BlockHitResult result) {
        return AssemblerBlock.holdsBlock(player)
                ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
            Player player, BlockHitResult result) {
        // The menu opens only on the server and only when the part resolves to a live controller.
        // The result is SUCCESS either way, even for an unclaimed part.
        if (AssemblerBlock.holdsBlock(player)) return InteractionResult.PASS;
        if (!level.isClientSide() && level.getBlockEntity(position)
                instanceof ForestryPartBlockEntity part && part.root() != null) {
            player.openMenu(part.root());
        }
        return InteractionResult.SUCCESS;
    }
}
