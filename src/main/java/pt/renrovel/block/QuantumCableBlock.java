/*
 * Defines a cable block that stores six boolean side flags recording which neighbours it links to,
 * and recomputes them at placement and whenever a neighbour changes, using the public static
 * whitelist in connectsTo. The same six flags form a bitmask that indexes a table of 64 shapes
 * built once at class load, so outline and collision lookups never build geometry at runtime.
 * Rotation and mirroring move each flag to its transformed side. Using the cable with both hands
 * empty asks QuantumItemNetwork to discover the connected network and reports its counts against
 * limits scaled by the number of extenders.
 */
package pt.renrovel.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.echo.EchoBlocks;
import pt.renrovel.echo.EchoPorts;
import pt.renrovel.energy.CableTraversal;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fishing.FishingPorts;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.fluid.ThermalMachineBlock;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.forestry.ForestryPorts;
import pt.renrovel.library.LibraryBlocks;
import pt.renrovel.library.LibraryPorts;
import pt.renrovel.mining.MiningBlocks;
import pt.renrovel.mining.MiningPorts;
import pt.renrovel.network.QuantumItemNetwork;
import pt.renrovel.network.RenroVelNetwork;
import pt.renrovel.nexus.NexusPorts;
import pt.renrovel.ranch.RanchBlocks;
import pt.renrovel.ranch.RanchPorts;
import pt.renrovel.stabilizer.StabilizerPorts;

/**
 * Using a cable with both hands empty reports the size of its item network.
 */
public final class QuantumCableBlock extends Block {
    /**
     * Shares the standard per-side boolean properties instead of creating new ones.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;

    /**
     * Cached because Direction.values() allocates a fresh array on each call; its length of 6 also
     * sizes the shape table.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Must stay declared after DIRECTIONS: static fields initialise in order, and
     * createConnectionShapes reads DIRECTIONS.length, which would fail with a NullPointerException
     * if this line came first.
     */
    private static final VoxelShape[] CONNECTION_SHAPES = createConnectionShapes();

    public QuantumCableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts from an arbitrary state and clears all six sides, so a new cable has no
        // connections until placement works them out.
        BlockState state = stateDefinition.any();
        for (Direction direction : DIRECTIONS) {
            state = state.setValue(connectionProperty(direction), false);
        }
        registerDefaultState(state);
    }

    /**
     * Returns the boolean state property that represents one physical side of a cable.
     *
     * @param direction adjacent face checked by cable connectivity
     * @return connected state property for {@code direction}
     */
    public static BooleanProperty connectionProperty(Direction direction) {
        // The switch covers every enum constant, so no default branch is needed; an unknown
        // direction cannot reach it.
        return switch (direction) {
            case NORTH -> NORTH;
            case EAST -> EAST;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    /**
     * Returns whether a neighbouring block may join an item-cable network.
     *
     * @param state adjacent block state
     * @return true for item-network blocks and connectable machines
     */
    public static boolean connectsTo(BlockState state) {
        // The block is read once for the instanceof checks below.
        Block block = state.getBlock();
        if (state.is(StructuralParts.PORT)) return true;
        // A long OR of root-block checks, per-feature port helpers and instanceof tests; adding a
        // new connectable machine means extending this chain, or cables beside it leave that side
        // false. QuantumCableBlock is in the list, so two adjacent cables always link.
        return state.is(RanchBlocks.ROOT) || RanchPorts.isPort(state)
                || state.is(FishingBlocks.ROOT) || FishingPorts.isPort(state)
                || state.is(EchoBlocks.ROOT) || EchoPorts.isPort(state)
                || state.is(MiningBlocks.ROOT) || MiningPorts.isPort(state)
                || state.is(ForestryBlocks.ROOT) || ForestryPorts.isPort(state)
                || state.is(LibraryBlocks.ROOT) || LibraryPorts.isPort(state)
                || NexusPorts.isPort(state)
                || StabilizerPorts.powerBlock(state)
                || block instanceof ThermalMachineBlock || state.is(QuantumFluids.PUMP) || state.is(QuantumFluids.TANK)
                || block instanceof QuantumCableBlock || block instanceof QuantumResonatorBlock
                || block instanceof QuantumCellBlock
                || block instanceof QuantumInfuserBlock || block instanceof QuantumStorageBlock
                || block instanceof QuantumControllerBlock || block instanceof AssemblerBlock
                || block instanceof QuantumTerminalBlock || block instanceof QuantumCultivatorBlock
                || block instanceof QuantumImporterBlock
                || block instanceof QuantumExporterBlock
                || block instanceof QuantumCrusherBlock || block instanceof QuantumFurnaceBlock
                || block instanceof CombustionGeneratorBlock
                || block instanceof AdvancedGeneratorTopBlock
                // Structural shells of assembled machines.
                || block instanceof InfusionCasingBlock
                || block instanceof CellPartBlock
                || block instanceof StoragePartBlock;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Must list every property that the constructor sets, because setValue on a property
        // missing from the definition throws.
        builder.add(new Property[]{NORTH, EAST, SOUTH, WEST, UP, DOWN});
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        for (Direction direction : DIRECTIONS) {
            BlockPos neighbourPos = pos.relative(direction);
            // The neighbour is read only when its chunk is loaded; otherwise that side is left
            // false.
            boolean connects = level.hasChunkAt(neighbourPos) && connectsTo(level.getBlockState(neighbourPos));
            state = state.setValue(connectionProperty(direction), connects);
        }
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbourState,
                                     RandomSource random) {
        // Only the side facing the changed neighbour is recomputed, and the other five keep their
        // values; the same loaded-chunk guard applies.
        return state.setValue(connectionProperty(direction),
                level.hasChunkAt(neighbourPos) && connectsTo(neighbourState));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline shape is the same as the collision shape, so what the player can target
        // matches what entities bump into.
        return CONNECTION_SHAPES[connectionMask(state)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return CONNECTION_SHAPES[connectionMask(state)];
    }

    /**
     * Bit positions are direction ordinals (DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5); for
     * example, NORTH and UP connected gives 4 + 2 = 6, which selects CONNECTION_SHAPES[6].
     */
    private static int connectionMask(BlockState state) {
        int mask = 0;
        for (Direction direction : DIRECTIONS) {
            if (state.getValue(connectionProperty(direction))) mask |= 1 << direction.ordinal();
        }
        return mask;
    }

    private static VoxelShape[] createConnectionShapes() {
        // box works in sixteenths of a block; the core is a 6-wide cube in the middle, and each
        // arm is 4 wide and runs from the core's face to the block edge.
        VoxelShape centre = box(5, 5, 5, 11, 11, 11);
        VoxelShape[] shapes = new VoxelShape[1 << DIRECTIONS.length];
        for (int mask = 0; mask < shapes.length; mask++) {
            VoxelShape shape = centre;
            for (Direction direction : DIRECTIONS) {
                // Shift binds tighter than &, so this tests mask & (1 << ordinal) and skips sides
                // whose bit is clear.
                if ((mask & 1 << direction.ordinal()) == 0) continue;
                VoxelShape arm = switch (direction) {
                    case NORTH -> box(6, 6, 0, 10, 10, 5);
                    case EAST -> box(11, 6, 6, 16, 10, 10);
                    case SOUTH -> box(6, 6, 11, 10, 10, 16);
                    case WEST -> box(0, 6, 6, 5, 10, 10);
                    case UP -> box(6, 11, 6, 10, 16, 10);
                    case DOWN -> box(6, 0, 6, 10, 5, 10);
                };
                // Unions each arm onto the core; mask 6 yields the core plus the north and up
                // arms.
                shape = Shapes.or(shape, arm);
            }
            shapes[mask] = shape;
        }
        return shapes;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Reads every flag from the original state and writes into the copy, so a flag already
        // moved to a new side is never read back by mistake. For a clockwise turn, NORTH's value
        // lands on EAST and EAST's on SOUTH, while UP and DOWN map to themselves.
        BlockState rotated = state;
        for (Direction direction : DIRECTIONS) {
            rotated = rotated.setValue(connectionProperty(rotation.rotate(direction)),
                    state.getValue(connectionProperty(direction)));
        }
        return rotated;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Uses the same read-from-original scheme as rotate, so two sides that swap values keep
        // both of them.
        BlockState mirrored = state;
        for (Direction direction : DIRECTIONS) {
            mirrored = mirrored.setValue(connectionProperty(mirror.mirror(direction)),
                    state.getValue(connectionProperty(direction)));
        }
        return mirrored;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Any held item, in either hand, passes the use on to other handling.
        if (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()) return InteractionResult.PASS;
        if (!level.isClientSide()) {
            // Discovery runs only on the server; the client just returns SUCCESS below.
            CableTraversal.Result<BlockPos> network = QuantumItemNetwork.discover(level, pos);
            // Each extender adds one more allowance of the base limits; with 2 extenders, sections
            // is 3 and both limits are three times MAX_CABLES and MAX_MACHINES.
            int sections = 1 + network.extenders();
            int cableLimit = QuantumItemNetwork.MAX_CABLES * sections;
            int machineLimit = QuantumItemNetwork.MAX_MACHINES * sections;
            // An overflowed network picks hard_limit once extenders reach MAX_EXTENDERS and
            // too_large otherwise, and both messages show the scaled limits. Otherwise the status
            // message shows the actual counts beside those limits and the extender count.
            player.sendOverlayMessage(network.overflowed()
                    ? Component.translatable(network.extenders() >= RenroVelNetwork.MAX_EXTENDERS
                    ? "message.renrovel.cable.hard_limit" : "message.renrovel.cable.too_large",
                    cableLimit, machineLimit)
                    : Component.translatable("message.renrovel.cable.expanded_status",
                    network.cableCount(), cableLimit, network.machineCount(), machineLimit,
                    network.extenders()));
        }
        // Returned on both sides, so the click counts as handled even though only the server sends
        // the message.
        return InteractionResult.SUCCESS;
    }
}
