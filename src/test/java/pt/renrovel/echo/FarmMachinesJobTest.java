/*
 * Builds each farm machine the way a player would and checks what a run produces. Every test
 * follows the same order: machine places the controller over a creative cell, put fills in the
 * layout's cells around it, commission opens its menu and presses build, insert drops stacks into
 * menu slots, and tick advances the level before the assertions read slots and counters. insert
 * and the menu-button clicks act on player.containerMenu, so they rely on commission having left
 * the controller's menu open. outputs scans an inclusive slot range, so a drop counts whichever
 * output slot it lands in.
 */
package pt.renrovel.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.fishing.FishingBlockEntity;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fishing.FishingLayout;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.forestry.ForestryBlockEntity;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.forestry.ForestryLayout;
import pt.renrovel.mining.MiningBlockEntity;
import pt.renrovel.mining.MiningBlocks;
import pt.renrovel.mining.MiningLayout;
import pt.renrovel.ranch.RanchBlockEntity;
import pt.renrovel.ranch.RanchBlocks;
import pt.renrovel.ranch.RanchLayout;

/** The echo chamber, fishing pod, forestry, mining and ranch, built and run as a player does. */
class FarmMachinesJobTest extends ModTest {

    @Test
    void echoSampleRecordsAZombieAndTheChamberRollsItsDrops() {
        // The sample is recorded before the chamber is built, because record moves the player to
        // the mob and swaps the main-hand item.
        ItemStack sample = record(EntityTypes.ZOMBIE);
        EchoBlockEntity echo = echoChamber(origin().offset(0, 0, 16));
        // Slot 1 takes the sample and slot 0 the stone that each cycle consumes.
        insert(1, sample);
        insert(0, new ItemStack(Items.COBBLESTONE, 64));
        tick(241);
        // One finished cycle took 8 of the 64 stone, so 64 - 8 = 56 must be left between slot 0
        // and the reservation.
        assertEquals(1, echo.completed());
        // The next batch may already hold its 8 stone.
        assertEquals(56, echo.getItem(0).getCount() + echo.reserved().getCount());
        // A zombie may drop no flesh in one roll; later cycles run on the remaining stone.
        for (int i = 0; i < 6 && !outputs(echo, 2, 10, s -> s.is(Items.ROTTEN_FLESH)); i++) tick(240);
        assertTrue(outputs(echo, 2, 10, s -> s.is(Items.ROTTEN_FLESH)));
    }

    @Test
    void aWitherSampleIsABossAndRollsTheEchoWitherTable() {
        ItemStack sample = record(EntityTypes.WITHER);
        EchoBlockEntity echo = echoChamber(origin().offset(0, 0, 48));
        insert(1, sample);
        insert(0, new ItemStack(Items.STONE, 64));
        // The wither run is far longer than the zombie's 241 ticks and still expects exactly one
        // completed cycle.
        tick(1201);
        assertEquals(1, echo.completed());
        // A boss batch takes 32 stone, so 64 - 32 = 32 remain. That is four times the zombie's 8.
        assertEquals(32, echo.getItem(0).getCount() + echo.reserved().getCount());
        assertTrue(outputs(echo, 2, 10, s -> s.is(Items.NETHER_STAR)));
    }

    @Test
    void fishingPodRollsTheQuantumFishingTableWithWaterAndBait() {
        BlockPos at = origin().offset(16, 0, 16);
        FishingBlockEntity pod = machine(FishingBlocks.ROOT, at);
        // Each layout cell is placed relative to the controller's facing; put skips AIR cells and
        // spots that are already filled.
        for (FishingLayout.Cell c : FishingLayout.CELLS) put(FishingBlocks.block(c.kind()), FishingLayout.position(at, pod.facing(), c));
        // Nine buckets emptied onto the controller come to 9000 mB, so each bucket adds 1000.
        for (int i = 0; i < 9; i++) use(new ItemStack(Items.WATER_BUCKET), at, Direction.UP);
        assertEquals(9000, pod.waterMillibuckets());
        commission(at);
        insert(0, new ItemStack(FishingBlocks.BAIT, 2));
        // The bait goes into slot 0 after commissioning, because insert needs the menu that
        // commission opened.
        tick(601);
        assertEquals(1, pod.completed());
        assertTrue(outputs(pod, 2, 10, s -> s.is(Items.COD) || s.is(Items.SALMON)));
    }

    @Test
    void forestryPlantsBoneMealsAndHarvestsTheTree() {
        BlockPos at = origin().offset(32, 0, 16);
        ForestryBlockEntity forestry = machine(ForestryBlocks.ROOT, at);
        for (ForestryLayout.Cell c : ForestryLayout.CELLS) put(ForestryBlocks.block(c.kind()), ForestryLayout.position(at, forestry.facing(), c));
        commission(at);
        insert(0, new ItemStack(Items.OAK_SAPLING, 4));
        // Without a fertilizer module the sapling grows on a random tick.
        cutAndReplanted(forestry, 4);
        insert(11, new ItemStack(RenroVel.FERTILIZER_MODULE));
        insert(12, new ItemStack(Items.BONE_MEAL, 2));
        // The loop ends as soon as the two bone meal are used up, and the 1000-tick cap turns a
        // stall into an assertion failure rather than a hang.
        for (int i = 0; i < 1000 && !forestry.getItem(12).isEmpty(); i++) tick(1);
        // Empty bone meal alone is not enough: the tree spot must also hold an oak log, so the
        // meal actually grew the sapling.
        assertTrue(forestry.getItem(12).isEmpty() && level.getBlockState(forestry.treePosition()).is(Blocks.OAK_LOG));
        // The threshold rises to 12 because outputs checks a single stack, which already held at
        // least 4 logs from the first harvest.
        cutAndReplanted(forestry, 12);
        // The four saplings given are all planted: slot 0 holds saplings the leaves dropped, none in the outputs.
        assertTrue(!outputs(forestry, 1, 9, s -> s.is(Items.OAK_SAPLING)) && forestry.getItem(0).getCount() > 0);
    }

    /** Ticks until the trees cut have given at least the logs and a sapling stands in the tree spot again. */
    private void cutAndReplanted(ForestryBlockEntity forestry, int logs) {
        // The loop waits for both conditions together: a sapling back in the tree spot and an
        // output stack in slots 1 to 9 with at least the given logs. It is capped at 20,000 ticks.
        for (int i = 0; i < 20_000 && !(level.getBlockState(forestry.treePosition()).is(Blocks.OAK_SAPLING)
                && outputs(forestry, 1, 9, s -> s.is(Items.OAK_LOG) && s.getCount() >= logs)); i++) tick(1);
        assertTrue(outputs(forestry, 1, 9, s -> s.is(Items.OAK_LOG) && s.getCount() >= logs));
        // The message supplier runs only on failure and reports the machine's status.
        assertTrue(level.getBlockState(forestry.treePosition()).is(Blocks.OAK_SAPLING), () -> "status " + forestry.status());
    }

    @Test
    void miningTurnsStoneIntoTheSampleOreProductAndHeatsItsCoolant() {
        BlockPos at = origin().offset(48, 0, 16);
        MiningBlockEntity mining = machine(MiningBlocks.ROOT, at);
        for (MiningLayout.Cell c : MiningLayout.CELLS) put(MiningBlocks.block(c.kind()), MiningLayout.position(at, mining.facing(), c));
        // The cold bucket is used on the controller before commissioning, which fills the coolant
        // input tank that the last assertions read.
        use(new ItemStack(QuantumFluids.COLD_BUCKET), at, Direction.UP);
        commission(at);
        // Slot 1 holds the ore sample and slot 0 the 16 cobblestone that feed it.
        insert(1, new ItemStack(Items.COAL_ORE));
        insert(0, new ItemStack(Items.COBBLESTONE, 16));
        tick(257);
        assertTrue(outputs(mining, 2, 10, s -> s.is(Items.COAL)));
        // All 16 cobblestone must be used up within the 257 ticks.
        assertTrue(mining.getItem(0).isEmpty());
        // The input tank loses exactly the 8,100 that the output tank gains, so the coolant moves
        // between the tanks and is not created or lost.
        assertEquals(81_000 - 8_100, mining.fluids().input.amount);
        assertEquals(8_100, mining.fluids().output.amount);
    }

    @Test
    void ranchTurnsAMeatSampleAndFeedIntoThatMobsDrops() {
        BlockPos at = origin().offset(0, 0, 32);
        RanchBlockEntity ranch = machine(RanchBlocks.ROOT, at);
        for (RanchLayout.Cell c : RanchLayout.CELLS) put(RanchBlocks.block(c.kind()), RanchLayout.position(at, ranch.facing(), c));
        commission(at);
        // The beef is the sample in slot 1, and the wheat is the feed in slot 0.
        insert(1, new ItemStack(Items.BEEF));
        insert(0, new ItemStack(Items.WHEAT, 4));
        tick(401);
        assertEquals(1, ranch.completed());
        // One completed cycle eats all 4 wheat.
        assertTrue(ranch.getItem(0).isEmpty());
        assertTrue(outputs(ranch, 2, 10, s -> s.is(Items.BEEF)));
    }

    @Test
    void ranchCancelAfterAReloadThatDropsTheBatchPutsTheFoodBackInItsOwnSlot() {
        BlockPos at = origin().offset(16, 0, 32);
        RanchBlockEntity ranch = machine(RanchBlocks.ROOT, at);
        for (RanchLayout.Cell c : RanchLayout.CELLS) put(RanchBlocks.block(c.kind()), RanchLayout.position(at, ranch.facing(), c));
        commission(at);
        insert(1, new ItemStack(Items.PORKCHOP));
        // The carrots go into slot 16 instead of slot 0, so the cancel has a distinct home slot to
        // return them to.
        insert(16, new ItemStack(Items.CARROT, 4));
        tick(5);
        // After 5 ticks all 4 carrots are held as the batch's reservation and no longer sit in a
        // slot.
        assertEquals(4, ranch.reserved().getCount());
        // Saved with a cycle cost that no longer matches: the load keeps the carrots but drops the batch.
        CompoundTag saved = ranch.saveCustomOnly(level.registryAccess());
        // Only the "cost" key is overwritten; everything else in the saved tag stays as it was.
        saved.putInt("cost", 1);
        // The DISCARDING reporter drops any load problems, so the rejected batch shows up only in
        // the machine's state.
        ranch.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved));
        tick(1);
        // Button 2 is pressed on the controller menu that is still open from commission.
        assertTrue(player.containerMenu.clickMenuButton(player, 2));
        // The reserved carrots come back to slot 16, where they were inserted, and slot 0 stays
        // empty.
        assertEquals(4, ranch.getItem(16).getCount());
        assertTrue(ranch.getItem(0).isEmpty());
    }

    /** A blank echo sample used on a new mob of the type. */
    private ItemStack record(EntityType<? extends Mob> type) {
        // The mob is made with the COMMAND spawn reason and added at the centre of origin, so the
        // player can reach it.
        Mob mob = type.create(level, EntitySpawnReason.COMMAND);
        mob.setPos(Vec3.atCenterOf(origin()));
        level.addFreshEntity(mob);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EchoSampleItem.ITEM));
        // Using the blank sample on the mob must succeed; the recorded sample is whatever stack
        // the main hand then holds.
        assertEquals(InteractionResult.SUCCESS, player.interactOn(mob, InteractionHand.MAIN_HAND));
        // The copy separates the returned sample from the hand, which later use and insert calls
        // change.
        return player.getMainHandItem().copy();
    }

    private EchoBlockEntity echoChamber(BlockPos at) {
        EchoBlockEntity echo = machine(EchoBlocks.ROOT, at);
        for (EchoLayout.Cell c : EchoLayout.CELLS) put(EchoBlocks.block(c.kind()), EchoLayout.position(at, echo.facing(), c));
        commission(at);
        return echo;
    }

    /** Places the controller at pos with a creative cell below it, the player standing by. */
    private <T extends BlockEntity> T machine(Block root, BlockPos pos) {
        // Moving the player to the controller keeps it within reach for the placing, using and
        // menu clicks that follow.
        player.setPos(Vec3.atCenterOf(pos));
        // The creative cell goes below the controller before the controller is placed.
        put(RenroVel.CREATIVE_CELL, pos.below());
        put(root, pos);
        // The cast is unchecked, so a wrong T fails with a ClassCastException at the caller's
        // assignment instead of here.
        @SuppressWarnings("unchecked") T entity = (T) level.getBlockEntity(pos);
        return entity;
    }

    /** Places the block's item into the empty position (air and blocks already there are skipped). */
    private void put(Block block, BlockPos pos) {
        if (block == Blocks.AIR || !level.getBlockState(pos).isAir()) return;
        use(new ItemStack(block.asItem()), pos, Direction.UP);
        // Placement goes through use, so a refused placement would leave the spot unchanged; this
        // assertion catches that case.
        assertTrue(level.getBlockState(pos).is(block), () -> "placed " + block + " at " + pos);
    }

    /** Charges, opens the controller's menu, presses "build" (button 0) and waits out the 240 steps. */
    private void commission(BlockPos at) {
        tick(2);
        // Using an empty hand on the controller's top face opens its menu, and commission then
        // presses its button.
        use(ItemStack.EMPTY, at, Direction.UP);
        // clickMenuButton must return true, meaning the menu accepted button 0.
        assertTrue(player.containerMenu.clickMenuButton(player, 0));
        tick(242);
    }

    /** Puts the stack into the open menu's slot as a player drops a carried stack there. */
    private void insert(int slot, ItemStack stack) {
        // With no stack carried, a left-click pickup with button 0 drops the whole carried stack
        // into the slot.
        player.containerMenu.setCarried(stack);
        player.containerMenu.clicked(slot, 0, ContainerInput.PICKUP, player);
        // An empty cursor proves the slot took the whole stack; a partly accepted or refused stack
        // fails here.
        assertTrue(player.containerMenu.getCarried().isEmpty());
    }

    private static boolean outputs(net.minecraft.world.Container machine, int first, int last, Predicate<ItemStack> test) {
        // Both first and last are checked, and the scan returns at the first slot that is not
        // empty and passes the test.
        for (int i = first; i <= last; i++) if (!machine.getItem(i).isEmpty() && test.test(machine.getItem(i))) return true;
        return false;
    }
}
