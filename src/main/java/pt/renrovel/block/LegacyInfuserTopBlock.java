/*
 * Provides the top block of the legacy infuser. Its state is a horizontal FACING, an ACTIVE flag
 * and a MODULES count from 0 to 7. Its block entity is an InfusionPartBlockEntity, whose
 * controller() resolves the infuser directly below for states of RenroVel.LEGACY_INFUSER_TOP
 * instead of the stored owner. The state has no PART property, so unbind clears the owner without
 * changing the block.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Top block of the legacy infuser; its block entity proxies to the base below. */
public final class LegacyInfuserTopBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING =
            BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Allowed values run from 0 to 7 inclusive.
     */
    public static final IntegerProperty MODULES = IntegerProperty.create("modules", 0, 7);

    public LegacyInfuserTopBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A placed top starts facing north, inactive and with zero modules.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false).setValue(MODULES, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE, MODULES);
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new InfusionPartBlockEntity(pos, state);
    }
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
}
