/*
 * Registers the mod's building blocks, each with a matching block item, while the class's static
 * fields are initialised. Every public field goes through register. It puts the block and its item
 * into the game registries under one shared id and appends the block to a list that all() hands
 * out as a copy. Fields run in the order written, so the list must exist first and each stairs
 * block must come after its base block.
 */
package pt.renrovel.worldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.references.BlockItemId;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

import pt.renrovel.RenroVel;

/** Building blocks used by the mod's structures, each registered together with its block item. */
public final class BuildingBlocks {
    /**
     * Filled by register in field order. It is declared above the block fields because static
     * initialisers run top to bottom.
     */
    private static final List<Block> BLOCKS = new ArrayList<>();

    public static final Block LAB_PANEL = solid("lab_panel");
    public static final Block REINFORCED_LAB_PANEL = solid("reinforced_lab_panel");
    public static final Block LAB_TILE = solid("lab_tile");
    public static final Block LAB_TRIM = solid("lab_trim");
    public static final Block ARCHIVE_BRICK = solid("archive_brick");
    public static final Block HABITAT_PANEL = solid("habitat_panel");
    public static final Block VENT_PANEL = solid("vent_panel");
    public static final Block LABORATORY_GLASS = register("laboratory_glass", BlockBehaviour.Properties.of()
            .strength(0.8F).sound(SoundType.GLASS).noOcclusion(), properties -> new TransparentBlock(properties) {});
    public static final Block LAB_TILE_SLAB = slab("lab_tile_slab");
    /**
     * LAB_TILE has to be initialised above this line, since its default state becomes the stairs'
     * base state.
     */
    public static final Block LAB_TILE_STAIRS = stairs("lab_tile_stairs", LAB_TILE);
    public static final Block ARCHIVE_BRICK_SLAB = slab("archive_brick_slab");
    public static final Block ARCHIVE_BRICK_STAIRS = stairs("archive_brick_stairs", ARCHIVE_BRICK);
    public static final Block LABORATORY_GLASS_PANE = register("laboratory_glass_pane", BlockBehaviour.Properties.of()
            .strength(0.8F).sound(SoundType.GLASS).noOcclusion(), properties -> new IronBarsBlock(properties) {});

    private static Block solid(String name) {
        return register(name, properties(), Block::new);
    }

    private static Block slab(String name) {
        return register(name, properties(), SlabBlock::new);
    }

    private static Block stairs(String name, Block base) {
        return register(name, properties(), properties -> new StairBlock(base.defaultBlockState(), properties) {});
    }

    private static BlockBehaviour.Properties properties() {
        // Hardness 3.5 and blast resistance 6.0. A new object is built on each call, so each
        // block's setId acts on its own properties.
        return BlockBehaviour.Properties.of().strength(3.5F, 6.0F).requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE);
    }

    private static Block register(String name, BlockBehaviour.Properties properties,
            Function<BlockBehaviour.Properties, Block> create) {
        BlockItemId key = BlockItemId.create(RenroVel.id(name), RenroVel.id(name));
        // The block is registered before the item because the BlockItem wraps the registered
        // block.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key.block(), create.apply(properties.setId(key.block())));
        Registry.register(BuiltInRegistries.ITEM, key.item(),
                new BlockItem(block, new Item.Properties().setId(key.item()).useBlockDescriptionPrefix()));
        BLOCKS.add(block);
        return block;
    }

    public static List<Block> all() {
        // Unmodifiable copy in registration order, so callers cannot alter the internal list.
        return List.copyOf(BLOCKS);
    }

    /**
     * Calling it loads the class, which runs the field initialisers and so performs every
     * registration.
     */
    public static void initialize() {}

    private BuildingBlocks() {}
}
