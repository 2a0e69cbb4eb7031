/*
 * Pillar block carrying a FORMED state. A formed pillar emits light level 8 and renders no model
 * of its own. Using it with an empty hand opens the menu of the chamber found by walking down a
 * stack of up to three blocks. When AssemblerBlock.holdsBlock is true for the player, both use
 * paths return PASS so the normal item use goes ahead. The selection shape stays the same narrowed
 * column whatever the state.
 */
package pt.renrovel.enchanting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import pt.renrovel.crafting.AssemblerBlock;

public final class ChamberPillarBlock extends Block {
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /**
     * Inset one pixel on each horizontal side and full height.
     */
    private static final VoxelShape SHAPE = box(1, 0, 1, 15, 16, 15);

    ChamberPillarBlock(BlockBehaviour.Properties properties) {
        super(properties
                .lightLevel(state -> state.getValue(FORMED) ? 8 : 0));
        registerDefaultState(stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // A formed pillar draws no model of its own.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
            CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // TRY_WITH_EMPTY_HAND makes any other held item fall through to useWithoutItem.
        return AssemblerBlock.holdsBlock(player)
                ? InteractionResult.PASS
                : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
            Player player, BlockHitResult hit) {
        if (AssemblerBlock.holdsBlock(player)) {
            return InteractionResult.PASS;
        }
        ChamberBlockEntity chamber = rootAt(level, position);
        if (chamber == null) {
            return InteractionResult.PASS;
        }
        // The menu opens only on the server, while SUCCESS is returned on both sides so the client
        // shows the interaction.
        if (!level.isClientSide()) {
            player.openMenu(chamber);
        }
        return InteractionResult.SUCCESS;
    }

    // Walks down through stacked pillars, up to three blocks, to find the chamber below.
    public static ChamberBlockEntity rootAt(LevelReader level, BlockPos position) {
        // A chamber right below is found at depth 1, and under one more pillar at depth 2. The
        // walk stops at the first block that is neither a chamber nor a pillar.
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos below = position.below(depth);
            if (level.getBlockEntity(below) instanceof ChamberBlockEntity chamber) {
                return chamber;
            }
            if (!level.getBlockState(below).is(ChamberBlocks.PILLAR)) {
                break;
            }
        }
        return null;
    }
}
