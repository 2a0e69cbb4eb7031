// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names, registered under minecraft:<name>; hardness only where it matters. */
public final class Blocks {
    public static final Block AIR = register("air", p -> new Block(p.noCollision().noLootTable()), 0.0F);
    public static final Block BEDROCK = register("bedrock", Block::new, -1.0F);
    public static final Block DIRT = register("dirt", Block::new, 0.5F);
    public static final Block FARMLAND = register("farmland", Block::new, 0.6F);
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, 0.6F);
    public static final Block DIRT_PATH = register("dirt_path", Block::new, 0.65F);
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, 0.1F);
    public static final Block TUFF = register("tuff", Block::new, 1.5F);
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, 3.5F);
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, 0.5F);
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, 0.25F);
    public static final Block TNT = register("tnt", Block::new, 0.0F);
    public static final Block REDSTONE_BLOCK = register("redstone_block", Block::new, 5.0F);
    public static final Block CHEST = register("chest", ChestBlock::new, 2.5F);
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p.noCollision().liquid()), 100.0F);
    public static final Block WHEAT = register("wheat", p -> new CropBlock(p.noCollision()), 0.0F);
    public static final Block CARROTS = register("carrots", p -> new CropBlock(p.noCollision()), 0.0F);
    public static final Block POTATOES = register("potatoes", p -> new CropBlock(p.noCollision()), 0.0F);
    public static final Block BEETROOTS = register("beetroots", p -> new CropBlock(p.noCollision()), 0.0F);
    public static final Block OAK_SAPLING = register("oak_sapling", p -> new SaplingBlock(() -> Blocks.OAK_LOG, () -> Blocks.OAK_LEAVES, p.noCollision()), 0.0F);
    public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, 2.0F);
    public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, 0.2F);
    public static final Block BIRCH_SAPLING = register("birch_sapling", p -> new SaplingBlock(() -> Blocks.BIRCH_LOG, () -> Blocks.BIRCH_LEAVES, p.noCollision()), 0.0F);
    public static final Block BIRCH_LOG = register("birch_log", RotatedPillarBlock::new, 2.0F);
    public static final Block BIRCH_LEAVES = register("birch_leaves", LeavesBlock::new, 0.2F);
    /**
     * Cactus, berry bush and cave vines are plain blocks here, without the ages, growth or damage
     * they have in Minecraft.
     */
    public static final Block CACTUS = register("cactus", Block::new, 0.4F);
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", p -> new Block(p.noCollision()), 0.0F);
    public static final Block VINE = register("vine", p -> new VineBlock(p.noCollision()), 0.2F);
    public static final Block CAVE_VINES = register("cave_vines", p -> new Block(p.noCollision()), 0.0F);
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", p -> new Block(p.noCollision()), 0.0F);
    public static final Block COAL_ORE = ore("coal_ore");
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore");
    public static final Block COPPER_ORE = ore("copper_ore");
    public static final Block DEEPSLATE_COPPER_ORE = ore("deepslate_copper_ore");
    public static final Block IRON_ORE = ore("iron_ore");
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore");
    public static final Block GOLD_ORE = ore("gold_ore");
    public static final Block DEEPSLATE_GOLD_ORE = ore("deepslate_gold_ore");
    public static final Block REDSTONE_ORE = ore("redstone_ore");
    public static final Block DEEPSLATE_REDSTONE_ORE = ore("deepslate_redstone_ore");
    public static final Block LAPIS_ORE = ore("lapis_ore");
    public static final Block DEEPSLATE_LAPIS_ORE = ore("deepslate_lapis_ore");
    public static final Block DIAMOND_ORE = ore("diamond_ore");
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore");
    public static final Block EMERALD_ORE = ore("emerald_ore");
    public static final Block DEEPSLATE_EMERALD_ORE = ore("deepslate_emerald_ore");
    public static final Block NETHER_QUARTZ_ORE = ore("nether_quartz_ore");

    private Blocks() {}

    /**
     * Every ore gets hardness 3 and nothing else; Minecraft's ores also need the right tool to
     * drop anything, and its deepslate ores are harder.
     */
    private static Block ore(String name) { return register(name, Block::new, 3.0F); }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, float hardness) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(BlockBehaviour.Properties.of().setId(key).strength(hardness)));
    }
}
