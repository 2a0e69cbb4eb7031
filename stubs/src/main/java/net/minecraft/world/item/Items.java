// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The vanilla items the mod names, registered plainly (seeds and saplings place their blocks). */
public class Items {
    public static final Item AIR = item("air", 64);
    public static final Item AMETHYST_SHARD = item("amethyst_shard", 64);
    /**
     * Anvil, blue ice, cobblestone, cobbled deepslate, deepslate, glass and stone are plain items
     * here and place no block, unlike Minecraft, where each is a BlockItem for its block.
     */
    public static final Item ANVIL = item("anvil", 64);
    /**
     * Beef, bread, chicken, cod, mutton, porkchop, rotten flesh, salmon and beetroot get no food
     * component here, so they cannot be eaten, unlike in Minecraft.
     */
    public static final Item BEEF = item("beef", 64);
    public static final Item BLAZE_ROD = item("blaze_rod", 64);
    public static final Item BLUE_ICE = item("blue_ice", 64);
    public static final Item BONE = item("bone", 64);
    public static final Item BOOK = item("book", 64);
    public static final Item BREAD = item("bread", 64);
    public static final Item CHARCOAL = item("charcoal", 64);
    public static final Item CHICKEN = item("chicken", 64);
    public static final Item COAL = item("coal", 64);
    public static final Item COD = item("cod", 64);
    public static final Item COBBLED_DEEPSLATE = item("cobbled_deepslate", 64);
    public static final Item COBBLESTONE = item("cobblestone", 64);
    /**
     * Compass, ender eye, ender pearl, fishing rod, map, name tag, book and spyglass are plain
     * items with no use behaviour here, while Minecraft gives each its own item class; the fishing
     * rod also has no durability here.
     */
    public static final Item COMPASS = item("compass", 64);
    public static final Item COPPER_INGOT = item("copper_ingot", 64);
    public static final Item DEEPSLATE = item("deepslate", 64);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item EMERALD = item("emerald", 64);
    public static final Item ENCHANTED_BOOK = item("enchanted_book", 1);
    public static final Item ENDER_EYE = item("ender_eye", 64);
    public static final Item ENDER_PEARL = item("ender_pearl", 16);
    public static final Item FISHING_ROD = item("fishing_rod", 1);
    public static final Item GLASS = item("glass", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item GUNPOWDER = item("gunpowder", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", 64);
    public static final Item MAP = item("map", 64);
    public static final Item MUTTON = item("mutton", 64);
    public static final Item NAME_TAG = item("name_tag", 64);
    public static final Item NETHER_STAR = item("nether_star", 64);
    public static final Item PAPER = item("paper", 64);
    public static final Item PORKCHOP = item("porkchop", 64);
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals", 64);
    public static final Item QUARTZ = item("quartz", 64);
    public static final Item RAW_COPPER = item("raw_copper", 64);
    public static final Item RAW_GOLD = item("raw_gold", 64);
    public static final Item RAW_IRON = item("raw_iron", 64);
    public static final Item REDSTONE = item("redstone", 64);
    public static final Item ROTTEN_FLESH = item("rotten_flesh", 64);
    public static final Item SALMON = item("salmon", 64);
    public static final Item SPYGLASS = item("spyglass", 1);
    public static final Item STONE = item("stone", 64);
    // Named by id in the magma crucible's recipes and the stone generator's profiles.
    public static final Item NETHERRACK = item("netherrack", 64);
    /**
     * Like stone, these block items (gravel, sand, granite, diorite, andesite, basalt, and
     * netherrack above) are plain items here and place nothing, unlike Minecraft.
     */
    public static final Item GRAVEL = item("gravel", 64);
    public static final Item SAND = item("sand", 64);
    public static final Item GRANITE = item("granite", 64);
    public static final Item DIORITE = item("diorite", 64);
    public static final Item ANDESITE = item("andesite", 64);
    public static final Item BASALT = item("basalt", 64);
    /**
     * String places no tripwire here, unlike Minecraft, where it is a block item for it.
     */
    public static final Item STRING = item("string", 64);
    public static final Item WHEAT = item("wheat", 64);
    public static final Item WRITTEN_BOOK = item("written_book", 16);
    public static final Item BUCKET = register("bucket", p -> new BucketItem(Fluids.EMPTY, p.stacksTo(16)));
    /**
     * No crafting remainder is set, so using a water or lava bucket in crafting leaves no empty
     * bucket here, unlike Minecraft.
     */
    public static final Item WATER_BUCKET = register("water_bucket", p -> new BucketItem(Fluids.WATER, p.stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", p -> new BucketItem(Fluids.LAVA, p.stacksTo(1)));
    public static final Item BONE_MEAL = register("bone_meal", BoneMealItem::new);
    public static final Item WHEAT_SEEDS = register("wheat_seeds", p -> new BlockItem(Blocks.WHEAT, p));
    public static final Item CARROT = register("carrot", p -> new BlockItem(Blocks.CARROTS, p));
    public static final Item POTATO = register("potato", p -> new BlockItem(Blocks.POTATOES, p));
    public static final Item BEETROOT = item("beetroot", 64);
    public static final Item OAK_LOG = register("oak_log", p -> new BlockItem(Blocks.OAK_LOG, p.useBlockDescriptionPrefix()));
    public static final Item BIRCH_LOG = register("birch_log", p -> new BlockItem(Blocks.BIRCH_LOG, p.useBlockDescriptionPrefix()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", p -> new BlockItem(Blocks.BEETROOTS, p));
    public static final Item OAK_SAPLING = register("oak_sapling", p -> new BlockItem(Blocks.OAK_SAPLING, p.useBlockDescriptionPrefix()));
    public static final Item BIRCH_SAPLING = register("birch_sapling", p -> new BlockItem(Blocks.BIRCH_SAPLING, p.useBlockDescriptionPrefix()));
    public static final Item DIRT = register("dirt", p -> new BlockItem(Blocks.DIRT, p.useBlockDescriptionPrefix()));
    public static final Item CHEST = register("chest", p -> new BlockItem(Blocks.CHEST, p.useBlockDescriptionPrefix()));
    public static final Item COAL_ORE = register("coal_ore", p -> new BlockItem(Blocks.COAL_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", p -> new BlockItem(Blocks.DEEPSLATE_COAL_ORE, p.useBlockDescriptionPrefix()));
    public static final Item COPPER_ORE = register("copper_ore", p -> new BlockItem(Blocks.COPPER_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", p -> new BlockItem(Blocks.DEEPSLATE_COPPER_ORE, p.useBlockDescriptionPrefix()));
    public static final Item IRON_ORE = register("iron_ore", p -> new BlockItem(Blocks.IRON_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", p -> new BlockItem(Blocks.DEEPSLATE_IRON_ORE, p.useBlockDescriptionPrefix()));
    public static final Item GOLD_ORE = register("gold_ore", p -> new BlockItem(Blocks.GOLD_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", p -> new BlockItem(Blocks.DEEPSLATE_GOLD_ORE, p.useBlockDescriptionPrefix()));
    public static final Item REDSTONE_ORE = register("redstone_ore", p -> new BlockItem(Blocks.REDSTONE_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", p -> new BlockItem(Blocks.DEEPSLATE_REDSTONE_ORE, p.useBlockDescriptionPrefix()));
    public static final Item LAPIS_ORE = register("lapis_ore", p -> new BlockItem(Blocks.LAPIS_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", p -> new BlockItem(Blocks.DEEPSLATE_LAPIS_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DIAMOND_ORE = register("diamond_ore", p -> new BlockItem(Blocks.DIAMOND_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", p -> new BlockItem(Blocks.DEEPSLATE_DIAMOND_ORE, p.useBlockDescriptionPrefix()));
    public static final Item EMERALD_ORE = register("emerald_ore", p -> new BlockItem(Blocks.EMERALD_ORE, p.useBlockDescriptionPrefix()));
    public static final Item DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", p -> new BlockItem(Blocks.DEEPSLATE_EMERALD_ORE, p.useBlockDescriptionPrefix()));
    public static final Item NETHER_QUARTZ_ORE = register("nether_quartz_ore", p -> new BlockItem(Blocks.NETHER_QUARTZ_ORE, p.useBlockDescriptionPrefix()));

    private static Item item(String name, int maxStackSize) { return register(name, p -> new Item(p.stacksTo(maxStackSize))); }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties().setId(key)));
    }
}
