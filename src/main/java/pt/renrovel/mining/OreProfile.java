/*
 * Fixed table of ore kinds: each constant pairs an ore block and its deep variant with the item
 * and count one cycle yields, plus that cycle's matter, energy, tick and coolant costs. Callers
 * find a profile from a held stack through sample, which matches either block's item, or from a
 * one-based number through id and byId. feed separately tells which stone stacks count as input.
 */
package pt.renrovel.mining;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/// Ore kinds the mining machine can produce. [output] and [count] define the
/// product of one cycle; [matter], [energy], [ticks] and [coolant] are the
/// costs of that cycle.
public enum OreProfile {
    COAL(Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE, Items.COAL, 1, 16, 32_768, 256, 100),
    COPPER(Blocks.COPPER_ORE, Blocks.DEEPSLATE_COPPER_ORE, Items.RAW_COPPER, 1, 16, 32_768, 256, 100),
    IRON(Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE, Items.RAW_IRON, 1, 16, 65_536, 320, 150),
    GOLD(Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE, Items.RAW_GOLD, 1, 32, 196_608, 600, 250),
    REDSTONE(Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Items.REDSTONE, 4, 32, 131_072, 400, 200),
    LAPIS(Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE, Items.LAPIS_LAZULI, 4, 32, 196_608, 500, 250),
    /**
     * Quartz names the same block for ore and deep, so sample matches it through either test.
     */
    QUARTZ(Blocks.NETHER_QUARTZ_ORE, Blocks.NETHER_QUARTZ_ORE, Items.QUARTZ, 4, 32, 131_072, 400, 200),
    DIAMOND(Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE, Items.DIAMOND, 1, 64, 1_048_576, 1_200, 250),
    EMERALD(Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE, Items.EMERALD, 1, 64, 1_572_864, 1_600, 500);

    public final Block ore;
    public final Block deep;
    public final Item output;
    public final int count;
    public final int matter;
    public final int energy;
    public final int ticks;
    /// Coolant needed by one cycle.
    public final int coolant;

    OreProfile(Block ore, Block deep, Item output, int count, int matter, int energy, int ticks, int coolant) {
        this.ore = ore;
        this.deep = deep;
        this.output = output;
        this.count = count;
        this.matter = matter;
        this.energy = energy;
        this.ticks = ticks;
        this.coolant = coolant;
    }

    /**
     * Ids are the ordinal plus one, so 0 never names a profile; COAL is 1 and EMERALD is 9.
     * Reordering the constants changes every id.
     */
    public int id() {
        return ordinal() + 1;
    }

    /**
     * A new stack is built on each call.
     */
    public ItemStack result() {
        return new ItemStack(output, count);
    }

    /**
     * Inverse of id: 0, negatives and numbers past the last constant give null, and byId(3) reads
     * values()[2], which is IRON.
     */
    public static OreProfile byId(int id) {
        return id < 1 || id > values().length ? null : values()[id - 1];
    }

    /**
     * Scans in declaration order and returns the first profile whose ore or deep block item
     * matches; any other stack gives null.
     */
    public static OreProfile sample(ItemStack stack) {
        for (OreProfile profile : values()) {
            if (stack.is(profile.ore.asItem()) || stack.is(profile.deep.asItem())) {
                return profile;
            }
        }
        return null;
    }

    /// Whether the stack is a stone block accepted as feed.
    public static boolean feed(ItemStack stack) {
        return stack.is(Items.COBBLESTONE) || stack.is(Items.COBBLED_DEEPSLATE)
                || stack.is(Items.STONE) || stack.is(Items.DEEPSLATE);
    }
}
