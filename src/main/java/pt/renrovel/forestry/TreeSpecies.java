/*
 * Lists the supported tree kinds, each with its sapling item and its sapling, log and leaf blocks.
 * It answers three checks for the forestry code: which species a held item plants, which leaves
 * are harvestable, and which states may fill the tree space.
 */
package pt.renrovel.forestry;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public enum TreeSpecies {
    OAK(Items.OAK_SAPLING, Blocks.OAK_SAPLING, Blocks.OAK_LOG, Blocks.OAK_LEAVES),
    BIRCH(Items.BIRCH_SAPLING, Blocks.BIRCH_SAPLING, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);

    public final Item seed;
    public final Block sapling, log, leaves;
    TreeSpecies(Item seed, Block sapling, Block log, Block leaves) {
        this.seed = seed; this.sapling = sapling; this.log = log; this.leaves = leaves;
    }
    public static TreeSpecies seed(ItemStack stack) {
        for (TreeSpecies species : values()) if (stack.is(species.seed)) return species;
        // Null means the stack plants no known species, so callers must check for it.
        return null;
    }
    /**
     * Leaves with PERSISTENT set, as player-placed leaves have, are neither harvested nor allowed
     * in the tree space.
     */
    public boolean leaf(BlockState s) { return s.is(leaves) && !s.getValue(LeavesBlock.PERSISTENT); }
    public static boolean workspace(BlockState s) {
        if (s.isAir()) return true;
        for (TreeSpecies species : values())
            if (s.is(species.sapling) || s.is(species.log) || species.leaf(s)) return true;
        return false;
    }
}
