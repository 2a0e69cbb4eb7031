/*
 * Tests for the quantum tools. Breaking, tilling, path-making and powered hits each spend a fixed
 * charge, and an action is refused when the charge is short. Wide mode spreads a break or a till
 * over a 3x3 plane at nine times the single price. The hold helper sets the charge and the
 * player's view, square lays out the 3x3 target and wide toggles the mode and waits out its
 * cooldown. The last test charges a tool by holding use on a creative cell.
 */
package pt.renrovel.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.tools.QuantumToolItem;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;

/** Quantum tools spend charge to break, transform and hit, and charge on a cell. */
class QuantumToolsJobTest extends ModTest {
    /** A charged tool in the main hand, the player standing over pos and looking straight down at it. */
    private ItemStack hold(QuantumToolItem tool, long charge, BlockPos pos) {
        // A new stack per call, so each test's charge starts from the exact value given.
        ItemStack stack = new ItemStack(tool);
        ToolCharge.energy(stack, charge);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The player stands one block above pos with pitch 90, looking straight down, so the
        // targeted face is the top.
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0, 90);
        return stack;
    }

    /**
     * Sets the 3x3 flat square centred on center to block, in the same plane that wide mode acts
     * on.
     */
    private void square(BlockPos center, Block block) {
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) level.setBlock(center.offset(x, 0, z), block.defaultBlockState(), 3);
    }

    /** Sneak-use in the air toggles wide mode; then the 10-tick cooldown runs out. */
    private void wide(ItemStack stack) {
        player.setShiftKeyDown(true);
        player.gameMode.useItem(player, level, stack, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertTrue(ToolCharge.wide(stack));
        tick(10);
    }

    @Test
    void pickaxePaysPerBlockAndWideModeBreaksThePlane() {
        BlockPos center = origin();
        square(center, Blocks.TUFF);
        ItemStack pickaxe = hold(QuantumTools.PICKAXE, 300, center);
        // One block costs 256, so 300 leaves 44, too little for a second block.
        assertTrue(player.gameMode.destroyBlock(center));
        assertTrue(level.getBlockState(center).isAir());
        assertEquals(300 - 256, ToolCharge.energy(pickaxe));
        // With 44 left the break is refused, the tuff stays and the overlay shows the empty-charge
        // key.
        assertFalse(player.gameMode.destroyBlock(center.east()));
        assertEquals(Blocks.TUFF, level.getBlockState(center.east()).getBlock());
        assertEquals("gui.renrovel.tools.empty", ((TranslatableContents) player.overlayMessages.getLast().getContents()).getKey());

        // Exactly nine blocks' worth: 9 × 256 = 2304.
        ToolCharge.energy(pickaxe, 256 * 9);
        wide(pickaxe);
        level.setBlock(center, Blocks.TUFF.defaultBlockState(), 3);
        player.gameMode.destroyBlock(center);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) assertTrue(level.getBlockState(center.offset(x, 0, z)).isAir());
        // All nine blocks are gone and the charge is exactly 0, so the wide break paid 256 for
        // each of the nine.
        assertEquals(0, ToolCharge.energy(pickaxe));
    }

    @Test
    void wideHoeTillsShovelFlattensAndSwordHitsByCharge() {
        BlockPos center = origin().offset(0, 0, 8);
        square(center, Blocks.DIRT);
        // Nine tilled blocks at 128 each cost 1152; the extra 50 must be left over.
        ItemStack hoe = hold(QuantumTools.HOE, 128 * 9 + 50, center);
        wide(hoe);
        use(hoe, center, Direction.UP);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) assertEquals(Blocks.FARMLAND, level.getBlockState(center.offset(x, 0, z)).getBlock());
        assertEquals(50, ToolCharge.energy(hoe));

        BlockPos grass = center.east(2);
        level.setBlock(grass, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        ItemStack shovel = hold(QuantumTools.SHOVEL, 200, grass);
        use(shovel, grass, Direction.UP);
        assertEquals(Blocks.DIRT_PATH, level.getBlockState(grass).getBlock());
        // One path block costs 128: 200 − 128 = 72.
        assertEquals(200 - 128, ToolCharge.energy(shovel));

        Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(center.getX(), center.getY() + 1, center.getZ());
        level.addFreshEntity(zombie);
        ItemStack sword = hold(QuantumTools.SWORD, 1000, center);
        tick(1); // the sword's inventory tick gives it the powered attributes
        player.attack(zombie);
        // A powered hit costs 512 (1000 leaves 488) and takes the zombie from 20 health to 12.
        assertEquals(1000 - 512, ToolCharge.energy(sword));
        assertEquals(20 - 8, zombie.getHealth());
        tick(1); // 488 left, below the 512 a hit costs: unpowered again
        player.attack(zombie);
        // The unpowered hit deals 2.
        assertEquals(20 - 8 - 2, zombie.getHealth());
        // In creative the sword breaks nothing.
        player.setGameMode(GameType.CREATIVE);
        assertFalse(player.gameMode.destroyBlock(grass));
        assertEquals(Blocks.DIRT_PATH, level.getBlockState(grass).getBlock());
    }

    @Test
    void holdingUseOnACellChargesTheTool() {
        BlockPos cell = origin().offset(8, 0, 0);
        level.setBlock(cell.below(), Blocks.BEDROCK.defaultBlockState(), 3);
        place(RenroVel.CREATIVE_CELL.asItem(), cell);
        ItemStack pickaxe = hold(QuantumTools.PICKAXE, 0, cell);
        player.setShiftKeyDown(true);
        use(pickaxe, cell, Direction.UP);
        tick(3);
        // The cell delivers 2048 a tick while use is held: 3 ticks give 6144.
        assertEquals(3 * 2048, ToolCharge.energy(pickaxe));
    }
}
