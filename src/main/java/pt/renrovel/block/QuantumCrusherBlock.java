/*
 * Declares the crusher block: tier, working flag and three module slots, all reusing the
 * generator's property objects so names and 0 to 3 ranges agree. It has no facing, so placement
 * keeps the default state. The server-only ticker drives the block entity, pick-block picks the
 * item by tier, and a comparator reads the entity's own signal. The client renderer reads TIER
 * from these states to choose its mesh set.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import pt.renrovel.RenroVel;

/** Crusher in three tiers; the module states show the installed upgrade families. */
public final class QuantumCrusherBlock extends MachineBlock {
    public static final IntegerProperty TIER = CombustionGeneratorBlock.TIER;
    public static final BooleanProperty ACTIVE = CombustionGeneratorBlock.ACTIVE;
    public static final IntegerProperty MODULE = CombustionGeneratorBlock.MODULE;
    public static final IntegerProperty EXTRA_MODULE = CombustionGeneratorBlock.EXTRA_MODULE;
    public static final IntegerProperty THIRD_MODULE = CombustionGeneratorBlock.THIRD_MODULE;

    public QuantumCrusherBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every state starts at tier 1, idle, with all three module slots at 0; with no
        // getStateForPlacement override this is also the state a placed crusher gets.
        registerDefaultState(stateDefinition.any().setValue(TIER, 1).setValue(ACTIVE, false)
                .setValue(MODULE, 0).setValue(EXTRA_MODULE, 0).setValue(THIRD_MODULE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIER, ACTIVE, MODULE, EXTRA_MODULE, THIRD_MODULE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuantumCrusherBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only; createTickerHelper yields null unless the type is the crusher's own entity
        // type.
        return level.isClientSide() ? null : createTickerHelper(type, RenroVel.QUANTUM_CRUSHER_ENTITY,
                QuantumCrusherBlockEntity::serverTick);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Tiers 2 and 3 have their own items; tier 1 falls through to this block's item.
        Item item = switch (state.getValue(TIER)) {
            case 2 -> RenroVel.INDUSTRIAL_CRUSHER;
            case 3 -> RenroVel.ADVANCED_CRUSHER;
            default -> asItem();
        };
        return new ItemStack(item);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // Reports 0 when no crusher entity is present at pos.
        return level.getBlockEntity(pos) instanceof QuantumCrusherBlockEntity crusher ? crusher.comparatorSignal() : 0;
    }
}
