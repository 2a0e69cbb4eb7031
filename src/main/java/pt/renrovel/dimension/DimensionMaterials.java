/*
 * Declares and registers the dimension's blocks and items while the class initializes. Each block
 * goes through a helper that registers it together with a block item of the same name, and the two
 * shard items go through a plain item helper. The fracture crystal uses a block-state property to
 * choose between a full cube and upright or hanging cluster shapes. Calling initialize triggers
 * all of this registration.
 */
package pt.renrovel.dimension;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import pt.renrovel.RenroVel;

/** Blocks and items of the Quantum Dimension. */
public final class DimensionMaterials {
    /**
     * Static fields run in declaration order during class initialization, so registration follows
     * this listing.
     */
    public static final Block STONE = block("quantum_stone", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PURPLE).strength(3.5F, 6.0F).requiresCorrectToolForDrops()
            .sound(SoundType.DEEPSLATE));
    /**
     * Must stay declared above CRYSTAL, because FractureBlock's constructor reads it and would see
     * null otherwise. Values are 0 for a full cube, 1 for an upright cluster and 2 for a hanging
     * cluster.
     */
    public static final IntegerProperty CRYSTAL_FORM = IntegerProperty.create("form", 0, 2);
    /**
     * Light level 8 for every state; FractureBlock::new supplies the form property and the shapes.
     */
    public static final Block CRYSTAL = block("fracture_crystal", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PURPLE).strength(2.0F, 4.0F).requiresCorrectToolForDrops()
            .sound(SoundType.AMETHYST).lightLevel(s -> 8), FractureBlock::new);
    public static final Block MOSS = block("luminous_moss", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).strength(0.35F).sound(SoundType.MOSS).lightLevel(s -> 3));
    public static final Block GLASS = block("quantum_tinted_glass", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_PURPLE).strength(0.8F).sound(SoundType.GLASS).noOcclusion());
    public static final Block METAL = block("facility_metal", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GRAY).strength(5.0F, 7.0F).requiresCorrectToolForDrops()
            .sound(SoundType.COPPER));
    public static final Block LEAVES = block("cyan_leaves", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).strength(0.2F).sound(SoundType.AZALEA_LEAVES)
            .noOcclusion().lightLevel(s -> 2));
    public static final Block FUNGUS = block("luminous_fungus", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_CYAN).strength(0.0F).sound(SoundType.FUNGUS)
            .noOcclusion().noCollision().lightLevel(s -> 7));
    /**
     * RotatedPillarBlock gives the log an axis property.
     */
    public static final Block PHOTON_LOG = block("photon_log", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(2.0F).sound(SoundType.WOOD), RotatedPillarBlock::new);
    public static final Block DECAYED_BRICK = block("decayed_brick", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_GRAY).strength(3.5F, 6.0F).requiresCorrectToolForDrops()
            .sound(SoundType.DEEPSLATE));
    public static final Block VOID_SHARD_BLOCK = block("void_shard_block", BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).strength(3.5F, 6.0F).requiresCorrectToolForDrops()
            .sound(SoundType.DEEPSLATE));
    public static final Item SHARD = item("fracture_shard");
    public static final Item VOID_SHARD = item("void_shard");

    private DimensionMaterials() {}

    /**
     * Has no body, but calling it loads the class, which runs every static field above and so
     * registers the content.
     */
    public static void initialize() {}

    private static Block block(String name, BlockBehaviour.Properties properties) {
        return block(name, properties, Block::new);
    }

    private static Block block(String name, BlockBehaviour.Properties properties,
                               Function<BlockBehaviour.Properties, Block> factory) {
        // The block and its item share one identifier.
        BlockItemId key = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        // The id is set on the properties before the factory builds the block, so the block is
        // created with its key.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key.block(),
                factory.apply(properties.setId(key.block())));
        Registry.register(BuiltInRegistries.ITEM, key.item(), new BlockItem(block,
                new Item.Properties().setId(key.item()).useBlockDescriptionPrefix()));
        return block;
    }

    private static final class FractureBlock extends Block {
        /**
         * Both shapes are built once when the class loads and are shared by every state.
         */
        private static final VoxelShape UPRIGHT = cluster(false);
        private static final VoxelShape HANGING = cluster(true);

        FractureBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // The default form 0 gives a full-cube shape.
            registerDefaultState(stateDefinition.any().setValue(CRYSTAL_FORM, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(CRYSTAL_FORM);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Form 0 and any other value fall back to a full block.
            return switch (state.getValue(CRYSTAL_FORM)) {
                case 1 -> UPRIGHT;
                case 2 -> HANGING;
                default -> Shapes.block();
            };
        }

        private static VoxelShape cluster(boolean hanging) {
            // Each row is minX, minY, minZ, maxX, maxY, maxZ in sixteenths of a block. Their union
            // forms a base slab, a stepped central spire and two smaller side pieces.
            int[][] parts = {{2,0,2,14,2,14},{5,2,5,10,10,10},{6,10,6,9,13,9},
                    {7,13,7,9,15,9},{10,2,7,13,8,11},{11,8,8,13,10,10},{3,2,3,5,6,7}};
            VoxelShape shape = Shapes.empty();
            for (int[] p : parts) {
                // The hanging shape mirrors y and z. The base slab at y 0..2 becomes y 14..16, and
                // part {10,2,7,13,8,11} becomes x 10..13, y 8..14, z 5..9.
                VoxelShape cube = hanging ? box(p[0],16-p[4],16-p[5],p[3],16-p[1],16-p[2])
                        : box(p[0],p[1],p[2],p[3],p[4],p[5]);
                shape = Shapes.or(shape, cube);
            }
            return shape;
        }
    }

    /**
     * Plain items with default properties, whose key is set on the properties before the item is
     * constructed.
     */
    private static Item item(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
