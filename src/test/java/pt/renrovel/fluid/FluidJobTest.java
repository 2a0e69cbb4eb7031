/*
 * Exercises the fluid blocks in a live level: tanks, pipes, the pump, the creative tank, cryofluid
 * buckets and tank drops. Blocks are placed through their items onto bedrock. Fluid moves through
 * the Fabric Transfer API's sided storage, each move in its own committed outer transaction. Ticks
 * between steps let neighbouring nodes link up before amounts are checked.
 */
package pt.renrovel.fluid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;

class FluidJobTest extends ModTest {
    /**
     * One bucket in Fabric droplets; every amount below is a multiple of it.
     */
    private static final long BUCKET = 81_000L;
    private static final FluidVariant WATER = FluidVariant.of(Fluids.WATER);

    /** Places the item's block on a bedrock floor, as a player would. */
    private <T extends BlockEntity> T put(Item item, BlockPos pos) {
        // Bedrock goes under the spot only when it is air, so placement has a floor. Flag 3
        // notifies neighbours and clients.
        if (level.getBlockState(pos.below()).isAir()) level.setBlock(pos.below(), Blocks.BEDROCK.defaultBlockState(), 3);
        return place(item, pos);
    }

    /**
     * Commits before returning, so the insert sticks. Returns the droplets accepted, which may be
     * less than asked.
     */
    private long insert(BlockPos pos, Direction side, FluidVariant fluid, long amount) {
        Storage<FluidVariant> storage = FluidStorage.SIDED.find(level, pos, side);
        try (Transaction tx = Transaction.openOuter()) {
            long moved = storage.insert(fluid, amount, tx);
            tx.commit();
            return moved;
        }
    }

    /**
     * Same as insert, but takes fluid out and returns the droplets actually removed.
     */
    private long extract(BlockPos pos, Direction side, FluidVariant fluid, long amount) {
        Storage<FluidVariant> storage = FluidStorage.SIDED.find(level, pos, side);
        try (Transaction tx = Transaction.openOuter()) {
            long moved = storage.extract(fluid, amount, tx);
            tx.commit();
            return moved;
        }
    }

    @Test
    void touchingTanksShareOneFluidThroughFabricStorage() {
        BlockPos low = origin().offset(4, 1, 4), high = low.above();
        put(QuantumFluids.TANK.asItem(), low);
        // A lone tank takes its first bucket before any neighbour exists.
        assertEquals(BUCKET, insert(low, Direction.UP, WATER, BUCKET));
        put(QuantumFluids.TANK.asItem(), high);
        // One tick lets the new upper tank join the lower one.
        tick(1);
        // Of the 40 buckets offered only 31 fit: with 1 already stored, the joined pair holds 32.
        assertEquals(31 * BUCKET, insert(low, Direction.UP, WATER, 40 * BUCKET));
        // A second fluid is refused while water fills the shared storage.
        assertEquals(0, insert(high, Direction.DOWN, FluidVariant.of(QuantumFluids.COLD), BUCKET));
        assertEquals(3 * BUCKET, extract(high, Direction.DOWN, WATER, 3 * BUCKET));
        // Draining 3 buckets through the upper tank shows in the lower one: 32 minus 3 leaves 29.
        assertEquals(29 * BUCKET, ((FluidNodeBlockEntity) level.getBlockEntity(low)).storedAmount());
    }

    @Test
    void poweredPumpMovesFluidFromBehindToTheFrontThroughPipes() {
        BlockPos pump = origin().offset(20, 1, 4);
        FluidNodeBlockEntity node = put(QuantumFluids.PUMP.asItem(), pump);
        // The pump's facing is read from its state so the layout follows it: source tank behind,
        // target tank in front, a pipe between each.
        Direction front = node.getBlockState().getValue(FluidNodeBlock.FACING);
        put(QuantumFluids.PIPE.asItem(), pump.relative(front.getOpposite()));
        put(QuantumFluids.TANK.asItem(), pump.relative(front.getOpposite(), 2));
        put(QuantumFluids.PIPE.asItem(), pump.relative(front));
        put(QuantumFluids.TANK.asItem(), pump.relative(front, 2));
        // The creative cell beside the pump powers it.
        put(RenroVel.CREATIVE_CELL.asItem(), pump.relative(front.getClockWise()));
        tick(1);
        insert(pump.relative(front.getOpposite(), 2), Direction.UP, WATER, 4 * BUCKET);
        tick(40);
        FluidNodeBlockEntity target = (FluidNodeBlockEntity) level.getBlockEntity(pump.relative(front, 2));
        // Only more than one bucket is required, not all four.
        assertTrue(target.storedAmount() > BUCKET);
    }

    @Test
    void sneakingEmptyHandUseTogglesAPipeFace() {
        BlockPos pipe = origin().offset(36, 1, 4);
        put(QuantumFluids.PIPE.asItem(), pipe);
        player.setShiftKeyDown(true);
        use(ItemStack.EMPTY, pipe, Direction.EAST);
        // A sneaking empty-hand use on the east face closes that face, so no storage is found
        // there and one overlay message is shown.
        assertNull(FluidStorage.SIDED.find(level, pipe, Direction.EAST));
        assertEquals(1, player.overlayMessages.size());
    }

    @Test
    void pumpInCaptureModeTakesAWaterSource() {
        BlockPos pump = origin().offset(52, 1, 4);
        FluidNodeBlockEntity node = put(QuantumFluids.PUMP.asItem(), pump);
        Direction front = node.getBlockState().getValue(FluidNodeBlock.FACING);
        put(QuantumFluids.TANK.asItem(), pump.relative(front));
        put(RenroVel.CREATIVE_CELL.asItem(), pump.relative(front.getClockWise()));
        level.setBlock(pump.relative(front.getOpposite()), Blocks.WATER.defaultBlockState(), 3);
        // Standing on the pump keeps it in reach for the use that opens its menu.
        player.setPos(pump.getX(), pump.getY() + 1, pump.getZ());
        use(ItemStack.EMPTY, pump, Direction.UP);
        // Menu button 1 is expected to put the pump into capture mode.
        player.containerMenu.clickMenuButton(player, 1);
        tick(40);
        // The source block behind is gone and exactly one bucket arrived in front.
        assertTrue(level.getBlockState(pump.relative(front.getOpposite())).isAir());
        assertEquals(BUCKET, ((FluidNodeBlockEntity) level.getBlockEntity(pump.relative(front))).storedAmount());
    }

    @Test
    void creativeTankSetByABucketGivesThatFluidWithoutEnd() {
        BlockPos tank = origin().offset(4, 1, 20);
        put(QuantumFluids.CREATIVE_TANK.asItem(), tank);
        use(new ItemStack(QuantumFluids.COLD_BUCKET), tank, Direction.UP);
        FluidVariant cold = FluidVariant.of(QuantumFluids.COLD);
        // Each extraction is capped at 1,296,000 droplets (16 buckets), and the second draw is no
        // smaller, so the tank never runs down.
        assertEquals(1_296_000L, extract(tank, Direction.UP, cold, 10_000_000L));
        assertEquals(1_296_000L, extract(tank, Direction.UP, cold, 10_000_000L));
        // An empty bucket used on it comes back filled with the set fluid.
        use(new ItemStack(Items.BUCKET), tank, Direction.UP);
        assertEquals(QuantumFluids.COLD_BUCKET, player.getItemInHand(InteractionHand.MAIN_HAND).getItem());
    }

    @Test
    void cryofluidBucketsEmptyIntoATankAndFillFromIt() {
        BlockPos tank = origin().offset(20, 1, 20);
        put(QuantumFluids.TANK.asItem(), tank);
        tick(1);
        use(new ItemStack(QuantumFluids.HOT_BUCKET), tank, Direction.UP);
        // The hot bucket empties into the tank, leaving the player an empty bucket and the tank
        // exactly one bucket.
        assertEquals(Items.BUCKET, player.getItemInHand(InteractionHand.MAIN_HAND).getItem());
        FluidNodeBlockEntity node = (FluidNodeBlockEntity) level.getBlockEntity(tank);
        assertEquals(BUCKET, node.storedAmount());
        use(new ItemStack(Items.BUCKET), tank, Direction.UP);
        assertEquals(QuantumFluids.HOT_BUCKET, player.getItemInHand(InteractionHand.MAIN_HAND).getItem());
        // The hot fluid's legacy block must be HOT_BLOCK so the fluid can exist as a block in the
        // world.
        assertEquals(QuantumFluids.HOT_BLOCK, QuantumFluids.HOT.defaultFluidState().createLegacyBlock().getBlock());
    }

    @Test
    void aBrokenTankDropsItselfWithItsFluidAndPlacesBackWithIt() {
        BlockPos tank = origin().offset(52, 1, 20);
        put(QuantumFluids.TANK.asItem(), tank);
        tick(1);
        insert(tank, Direction.UP, WATER, 5 * BUCKET);
        player.gameMode.destroyBlock(tank);
        // The drop nearest the broken tank is taken as the tank item.
        ItemStack drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(tank).inflate(1)).getFirst().getItem();
        // Using the drop on the top face of the block below puts the tank back where it was.
        use(drop, tank.below(), Direction.UP);
        tick(1);
        // After a tick the tank again reports the 5 buckets it held when broken.
        assertEquals(5 * BUCKET, ((FluidNodeBlockEntity) level.getBlockEntity(tank)).storedAmount());
    }
}
