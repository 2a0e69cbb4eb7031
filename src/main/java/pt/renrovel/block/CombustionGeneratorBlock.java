/*
 * Defines the combustion generator's block: six state properties hold facing, tier, working flag
 * and three module slots, the constructor fixes their defaults, and placement changes only the
 * facing. Ticking goes to the block entity's static serverTick on the server alone, pick-block
 * maps the tier to one of three items, and the comparator level comes from the block entity. Other
 * machine blocks reuse these public property objects, so names and ranges are shared across all of
 * them.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import pt.renrovel.RenroVel;

/**
 * Combustion generator in three tiers; the resonator, furnace, infuser, cultivator and magma
 * machines reuse its states and interaction.
 */
public class CombustionGeneratorBlock extends MachineBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Tiers 1 to 3 only; the pick-block switches and the renderers' tier - 1 list lookups rely on
     * this range, so widening it needs matching items and meshes.
     */
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 3);
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /** Upgrade family id (0 to 3) installed in each module slot. */
    public static final IntegerProperty MODULE = IntegerProperty.create("module", 0, 3);
    /**
     * The second and third slots have the same 0 to 3 range as MODULE, and all three start at 0.
     */
    public static final IntegerProperty EXTRA_MODULE = IntegerProperty.create("extra_module", 0, 3);
    public static final IntegerProperty THIRD_MODULE = IntegerProperty.create("third_module", 0, 3);

    public CombustionGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starting from any state, every property is pinned to north, tier 1, idle and no modules,
        // so getStateForPlacement only has to override the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TIER, 1)
                .setValue(ACTIVE, false).setValue(MODULE, 0).setValue(EXTRA_MODULE, 0).setValue(THIRD_MODULE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These six are the only properties the states have; setValue with any other property
        // throws.
        builder.add(FACING, TIER, ACTIVE, MODULE, EXTRA_MODULE, THIRD_MODULE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CombustionGeneratorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker; on the server createTickerHelper returns serverTick only
        // when the requested type is the generator's entity type, and null otherwise.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.COMBUSTION_GENERATOR_ENTITY,
                CombustionGeneratorBlockEntity::serverTick);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Tiers 2 and 3 map to their own items; tier 1 falls to default and gives this block's own
        // item, and no block entity data is attached whatever includeData says.
        Item item = switch (state.getValue(TIER)) {
            case 2 -> RenroVel.INDUSTRIAL_COMBUSTION_GENERATOR;
            case 3 -> RenroVel.ADVANCED_COMBUSTION_GENERATOR;
            default -> asItem();
        };
        return new ItemStack(item);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // A missing or different block entity at pos gives 0 instead of failing.
        return level.getBlockEntity(pos) instanceof CombustionGeneratorBlockEntity generator ? generator.comparatorSignal() : 0;
    }
}
