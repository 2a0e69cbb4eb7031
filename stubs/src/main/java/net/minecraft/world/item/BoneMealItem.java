// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) { super(properties); }

    /**
     * Grows a crop that is not yet mature by 2 to 5 ages (capped at its maximum) and uses one
     * item. A sapling grows into its tree (see SaplingBlock) and uses one item. Anything else is
     * left alone.
     */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only saplings and crops respond here; Minecraft bone meals any bonemealable block, such
        // as grass or moss.
        if (!stack.isEmpty() && state.getBlock() instanceof SaplingBlock sapling && sapling.grow(level, pos)) {
            stack.shrink(1);
            return true;
        }
        if (stack.isEmpty() || !(state.getBlock() instanceof CropBlock crop) || crop.isMaxAge(state)) return false;
        int age = 0;
        while (crop.getStateForAge(age) != state && !crop.isMaxAge(crop.getStateForAge(age))) age++;
        int target = age + 2 + level.getRandom().nextInt(4);
        while (age < target && !crop.isMaxAge(crop.getStateForAge(age))) age++;
        level.setBlock(pos, crop.getStateForAge(age), 2);
        stack.shrink(1);
        return true;
    }
}
