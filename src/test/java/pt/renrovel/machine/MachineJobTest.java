/*
 * Drives every machine in a live level the way a player would. Blocks are placed by using their
 * items, and power comes from a creative cell two blocks out through one cable. Inputs, modules
 * and buckets all go in by a shift-click from the machine's menu. After a number of ticks the
 * tests check output slots, status codes and menu data. The tests cover crusher tiers and bursts,
 * furnace and infuser tier limits, the cultivator's field and saved harvest cost, lava, stone and
 * cryofluid making, and what mined machines drop.
 */
package pt.renrovel.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.block.QuantumCultivatorBlockEntity;
import pt.renrovel.block.QuantumFurnaceBlockEntity;
import pt.renrovel.block.QuantumInfuserBlockEntity;
import pt.renrovel.fluid.MagmaBlockEntity;
import pt.renrovel.fluid.MagmaMachines;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.fluid.ThermalMachineBlockEntity;
import pt.renrovel.fluid.ThermalMachines;
import pt.renrovel.stabilizer.StabilizerComponents;
import pt.renrovel.stone.StoneBlockEntity;
import pt.renrovel.stone.StoneMachines;
import pt.renrovel.stone.StoneProfile;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;

class MachineJobTest extends ModTest {
    /** Places the item's block at pos, as a player clicking that free space would. */
    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> T put(Item item, BlockPos pos) {
        use(new ItemStack(item), pos, Direction.UP);
        // The cast is unchecked, so the caller's expected type must match the block entity that
        // was placed.
        return (T) level.getBlockEntity(pos);
    }

    /** The machine, a cable on its given side and a creative cell beyond it, each placed by its item. */
    private <T extends BlockEntity> T powered(Item machine, BlockPos pos, Direction side) {
        // The cell sits two blocks out on the given side with the cable between, and the machine
        // goes in last so its block entity is returned.
        put(RenroVel.CREATIVE_CELL.asItem(), pos.relative(side, 2));
        put(RenroVel.QUANTUM_CABLE.asItem(), pos.relative(side));
        return put(machine, pos);
    }

    private <T extends BlockEntity> T powered(Item machine, BlockPos pos) {
        return powered(machine, pos, Direction.WEST);
    }

    /** Standing on the machine, opens its menu by an empty-hand use and shift-clicks the stack in from the first inventory slot. */
    private void feed(BlockPos pos, ItemStack stack) {
        // Standing on top of the machine keeps it in reach for the menu-opening use.
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        use(ItemStack.EMPTY, pos, Direction.UP);
        // Inventory slot 9 is the first main-inventory slot after the hotbar.
        player.getInventory().setItem(9, stack);
        int slot = 0;
        while (player.containerMenu.getSlot(slot).container != player.getInventory()) slot++;
        // A shift-click sends the stack to whichever machine slot takes it, so one helper feeds
        // inputs, modules and buckets alike.
        player.containerMenu.quickMoveStack(player, slot);
    }

    @Test
    void crusherTurnsRawOreIntoTwoDustIn100By50By20Ticks() {
        Item[] tiers = {RenroVel.QUANTUM_CRUSHER.asItem(), RenroVel.INDUSTRIAL_CRUSHER, RenroVel.ADVANCED_CRUSHER};
        Item[] raw = {Items.RAW_IRON, Items.RAW_GOLD, Items.RAW_COPPER};
        Item[] dust = {RenroVel.IRON_DUST, RenroVel.GOLD_DUST, RenroVel.COPPER_DUST};
        // Cycle lengths for the basic, industrial and advanced crushers, in that order.
        int[] ticks = {100, 50, 20};
        for (int i = 0; i < 3; i++) {
            BlockPos pos = origin().offset(0, 1, 2 * i);
            QuantumCrusherBlockEntity crusher = powered(tiers[i], pos);
            feed(pos, new ItemStack(raw[i], 2));
            tick(ticks[i] - 1);
            // One tick short of the cycle, the output must still be empty.
            assertTrue(crusher.getItem(QuantumCrusherBlockEntity.OUTPUT).isEmpty());
            // The product of menu values 4 and 5 stays 3,200 on every tier, so a faster tier does
            // not change the cycle's total.
            assertEquals(3200, crusher.menuData().get(4) * crusher.menuData().get(5));
            // Two more ticks finish the cycle with one to spare.
            tick(2);
            assertTrue(ItemStack.matches(new ItemStack(dust[i], 2), crusher.getItem(QuantumCrusherBlockEntity.OUTPUT)));
        }
    }

    @Test
    void crusherHonoursDataRecipesAndBurstsWithALevelFiveSpeedModule() {
        BlockPos pos = origin().offset(0, 1, 8);
        QuantumCrusherBlockEntity crusher = powered(RenroVel.ADVANCED_CRUSHER, pos);
        feed(pos, new ItemStack(LeveledModules.item(MachineUpgrade.SPEED, 5)));
        // Twenty ticks pass with the module in before any ore arrives.
        tick(20);
        feed(pos, new ItemStack(Items.RAW_COPPER, 16));
        tick(1);
        // The 16 raw copper become 32 dust in a single tick: the burst clears the whole stack at
        // two dust per ore.
        assertEquals(32, crusher.getItem(QuantumCrusherBlockEntity.OUTPUT).getCount());
        // The output is cleared so deepslate does not meet leftover dust.
        crusher.removeItemNoUpdate(QuantumCrusherBlockEntity.OUTPUT);
        feed(pos, new ItemStack(Items.COBBLED_DEEPSLATE, 4));
        tick(2);
        // The data-driven recipe gives 3 deepslate per cobbled deepslate: 4 in, 12 out.
        assertTrue(ItemStack.matches(new ItemStack(Items.DEEPSLATE, 12), crusher.getItem(QuantumCrusherBlockEntity.OUTPUT)));
    }

    @Test
    void furnaceSmeltsDustVanillaInputsAndAlloyOnlyAtTierThree() {
        BlockPos basicPos = origin().offset(0, 1, 12), advancedPos = origin().offset(0, 1, 14);
        QuantumFurnaceBlockEntity basic = powered(RenroVel.QUANTUM_FURNACE.asItem(), basicPos);
        QuantumFurnaceBlockEntity advanced = powered(RenroVel.ADVANCED_FURNACE, advancedPos);
        feed(basicPos, new ItemStack(RenroVel.IRON_DUST));
        feed(advancedPos, new ItemStack(Items.RAW_GOLD));
        // 101 ticks cover one cycle on both furnaces.
        tick(101);
        assertTrue(ItemStack.matches(new ItemStack(Items.IRON_INGOT), basic.getItem(QuantumFurnaceBlockEntity.OUTPUT)));
        assertTrue(ItemStack.matches(new ItemStack(Items.GOLD_INGOT), advanced.getItem(QuantumFurnaceBlockEntity.OUTPUT)));
        basic.removeItemNoUpdate(QuantumFurnaceBlockEntity.OUTPUT);
        advanced.removeItemNoUpdate(QuantumFurnaceBlockEntity.OUTPUT);
        feed(basicPos, new ItemStack(StabilizerComponents.COMPOUND));
        feed(advancedPos, new ItemStack(StabilizerComponents.COMPOUND));
        tick(201);
        // The basic furnace refuses the compound: status 5 and an empty output, while the advanced
        // one makes the alloy.
        assertEquals(5, basic.processingStatus());
        assertTrue(basic.getItem(QuantumFurnaceBlockEntity.OUTPUT).isEmpty());
        assertTrue(ItemStack.matches(new ItemStack(StabilizerComponents.ALLOY), advanced.getItem(QuantumFurnaceBlockEntity.OUTPUT)));
    }

    @Test
    void infuserMakesCrystalsAndShardsAtTierThreeOnlyInsideItsShell() {
        BlockPos pos = origin().offset(0, 1, 20);
        QuantumInfuserBlockEntity infuser = powered(RenroVel.ADVANCED_INFUSER, pos, Direction.NORTH);
        feed(pos, new ItemStack(Items.AMETHYST_SHARD));
        tick(20);
        // Without its shell the infuser reports status 5, with menu values 16 and 17 at 13 and 8,
        // and produces nothing.
        assertEquals(List.of(5, 13, 8), List.of(infuser.processingStatus(), infuser.menuData().get(16), infuser.menuData().get(17)));
        assertTrue(infuser.getItem(QuantumInfuserBlockEntity.OUTPUT).isEmpty());
        // Facing north: the shell runs east (layout x) and south (layout z) of the controller.
        for (InfuserMultiblockLayout.Cell cell : InfuserMultiblockLayout.CELLS)
            if (cell.kind() == InfuserMultiblockLayout.Kind.CASING || cell.kind() == InfuserMultiblockLayout.Kind.COIL)
                put((cell.kind() == InfuserMultiblockLayout.Kind.COIL ? RenroVel.INFUSION_COIL : RenroVel.INFUSION_CASING).asItem(),
                        pos.offset(cell.x(), cell.y(), cell.z()));
        tick(61);
        // removeItemNoUpdate takes the crystal out, so the output is empty for the shard recipe.
        assertTrue(ItemStack.matches(new ItemStack(RenroVel.QUANTUM_CRYSTAL), infuser.removeItemNoUpdate(QuantumInfuserBlockEntity.OUTPUT)));
        feed(pos, new ItemStack(RenroVel.AMETHYST_MATRIX));
        tick(101);
        // One amethyst matrix yields 4 shards.
        assertTrue(ItemStack.matches(new ItemStack(Items.AMETHYST_SHARD, 4), infuser.getItem(QuantumInfuserBlockEntity.OUTPUT)));
    }

    @Test
    void cultivatorPlantsItsFieldBoneMealsAndHarvestsWithASeedBack() {
        BlockPos pos = origin().offset(0, 1, 30);
        QuantumCultivatorBlockEntity cultivator = powered(RenroVel.QUANTUM_CULTIVATOR.asItem(), pos);
        // Farmland 5 wide and 5 deep ahead (north); a tier-1 field is the 3x3 nearest the machine.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = 1; dz <= 5; dz++) level.setBlock(pos.offset(dx, -1, -dz), Blocks.FARMLAND.defaultBlockState(), 3);
        // Ten items in four stacks are fed. Once nine are planted, one item is left in slot 3.
        feed(pos, new ItemStack(Items.WHEAT_SEEDS, 3));
        feed(pos, new ItemStack(Items.CARROT, 2));
        feed(pos, new ItemStack(Items.POTATO, 2));
        feed(pos, new ItemStack(Items.BEETROOT_SEEDS, 3));
        tick(181);
        int crops = 0;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = 1; dz <= 5; dz++)
                if (!level.getBlockState(pos.offset(dx, 0, -dz)).isAir()) {
                    // Every crop must lie in the 3x3 nearest the machine: at most one block to
                    // either side and at most three ahead.
                    assertTrue(Math.abs(dx) <= 1 && dz <= 3);
                    crops++;
                }
        // The 3x3 field is planted in full.
        assertEquals(9, crops);
        assertEquals(1, cultivator.getItem(3).getCount());
        // Without a fertilizer module the crops ripen on random ticks, and the first ripe one is harvested.
        for (int i = 0; i < 1000 && outputs(cultivator).isEmpty(); i++) tick(20);
        assertFalse(outputs(cultivator).isEmpty());
        feed(pos, new ItemStack(RenroVel.FERTILIZER_MODULE));
        feed(pos, new ItemStack(Items.BONE_MEAL, 64));
        tick(1000);
        // With the fertilizer module and bone meal, both wheat and beetroot reach the outputs. The
        // message supplier prints the actual list on failure.
        assertTrue(outputs(cultivator).containsAll(List.of(Items.WHEAT, Items.BEETROOT)), outputs(cultivator)::toString);
        // The crops have grown on their own meanwhile, so fewer need bone meal.
        assertTrue(cultivator.getItem(QuantumCultivatorBlockEntity.FERTILIZER_INPUT).getCount() < 64);
    }

    /**
     * Lists the item of each non-empty output slot in slot order, repeats kept.
     */
    private static List<Item> outputs(QuantumCultivatorBlockEntity cultivator) {
        List<Item> outputs = new ArrayList<>();
        for (int slot = QuantumCultivatorBlockEntity.OUTPUT_START; slot < QuantumCultivatorBlockEntity.CONTAINER_SIZE; slot++)
            if (!cultivator.getItem(slot).isEmpty()) outputs.add(cultivator.getItem(slot).getItem());
        return outputs;
    }

    @Test
    void aPendingHarvestKeepsItsEfficientCostOverAReload() {
        BlockPos pos = origin().offset(0, 1, 36);
        QuantumCultivatorBlockEntity cultivator = powered(RenroVel.QUANTUM_CULTIVATOR.asItem(), pos);
        level.setBlock(pos.offset(0, -1, -1), Blocks.FARMLAND.defaultBlockState(), 3);
        // Age 7 is ripe wheat, so a harvest is due at once.
        level.setBlock(pos.north(), ((CropBlock) Blocks.WHEAT).getStateForAge(7), 3);
        feed(pos, new ItemStack(LeveledModules.item(MachineUpgrade.EFFICIENCY, 2)));
        // Full outputs hold the harvest pending at its locked cost: 60% of 256, rounded up.
        for (int slot = QuantumCultivatorBlockEntity.OUTPUT_START; slot < QuantumCultivatorBlockEntity.CONTAINER_SIZE; slot++)
            cultivator.setItem(slot, new ItemStack(Items.DIRT, 64));
        // The outputs are already full, so after 21 ticks the harvest waits at its locked cost.
        tick(21);
        assertEquals(List.of(QuantumCultivatorBlockEntity.OUTPUT_FULL, 154), List.of(cultivator.status(), cultivator.menuData().get(9)));
        // A save and load of the same block entity must keep the locked cost of 154 rather than
        // work it out again.
        cultivator.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                cultivator.saveCustomOnly(level.registryAccess())));
        assertEquals(154, cultivator.menuData().get(9));
    }

    @Test
    void magmaCrucibleMeltsStoneIntoLavaAndFillsABucketAlsoWithASpeedModule() {
        BlockPos pos = origin().offset(0, 1, 40);
        MagmaBlockEntity crucible = powered(MagmaMachines.BLOCK.asItem(), pos);
        feed(pos, new ItemStack(Items.COBBLESTONE, 32));
        // The cobblestone first gives one bucket unit B of lava after 201 ticks.
        tick(201);
        assertEquals(MagmaBlockEntity.B, crucible.lava().amount);
        // One level-1 speed module halves the cycle; its doubled per-tick cost must still be paid.
        feed(pos, new ItemStack(RenroVel.SPEED_MODULE));
        feed(pos, new ItemStack(Items.STONE, 16));
        tick(101);
        feed(pos, new ItemStack(Items.NETHERRACK, 8));
        tick(101);
        // Each of the two sped-up runs adds one B, for 3B in all.
        assertEquals(3 * MagmaBlockEntity.B, crucible.lava().amount);
        feed(pos, new ItemStack(Items.BUCKET));
        tick(1);
        assertTrue(crucible.getItem(1).is(Items.LAVA_BUCKET));
        // The bucket fed into slot 1 comes back as lava and takes one B from the tank.
        assertEquals(2 * MagmaBlockEntity.B, crucible.lava().amount);
    }

    @Test
    void stoneGeneratorMakesTheChosenProfileFromBucketsItNeverUsesUp() {
        BlockPos pos = origin().offset(0, 1, 50);
        StoneBlockEntity generator = powered(StoneMachines.INDUSTRIAL, pos);
        feed(pos, new ItemStack(Items.WATER_BUCKET));
        tick(1);
        // This shift-click frees the service slot before the lava bucket is fed.
        player.containerMenu.quickMoveStack(player, StoneBlockEntity.SERVICE);
        feed(pos, new ItemStack(Items.LAVA_BUCKET));
        // At this tier the menu refuses BASALT and accepts GRANITE.
        assertFalse(player.containerMenu.clickMenuButton(player, StoneProfile.BASALT.id()));
        assertTrue(player.containerMenu.clickMenuButton(player, StoneProfile.GRANITE.id()));
        tick(122);
        assertTrue(ItemStack.matches(new ItemStack(Items.GRANITE, 4), generator.getItem(StoneBlockEntity.FIRST_OUTPUT)));
        // Four granite have been made, yet both tanks still hold 1,000.
        assertEquals(List.of(1000, 1000), List.of(generator.water(), generator.lava()));
    }

    @Test
    void cryogenicMixerAndDissipatorMakeColdCryofluid() {
        BlockPos mixerPos = origin().offset(0, 1, 60), dissipatorPos = origin().offset(0, 1, 62);
        ThermalMachineBlockEntity mixer = powered(ThermalMachines.MIXER.asItem(), mixerPos);
        ThermalMachineBlockEntity dissipator = powered(ThermalMachines.DISSIPATOR.asItem(), dissipatorPos);
        // A bucket used directly on a thermal machine pours into it: water into the mixer, hot
        // cryofluid into the dissipator.
        use(new ItemStack(Items.WATER_BUCKET), mixerPos, Direction.UP);
        use(new ItemStack(QuantumFluids.HOT_BUCKET), dissipatorPos, Direction.UP);
        feed(mixerPos, new ItemStack(RenroVel.QUANTUM_CRYSTAL));
        feed(mixerPos, new ItemStack(Items.PRISMARINE_CRYSTALS, 4));
        feed(mixerPos, new ItemStack(Items.BLUE_ICE));
        tick(399);
        // At 399 ticks the mixer has produced nothing yet, while the dissipator already holds one
        // B.
        assertEquals(0, mixer.fluids().output.amount);
        assertEquals(ThermalMachineBlockEntity.B, dissipator.fluids().output.amount);
        tick(2);
        // Two ticks later the mixer's container is empty, and an empty bucket used on it fills
        // with cold cryofluid.
        assertTrue(mixer.isEmpty());
        use(new ItemStack(Items.BUCKET), mixerPos, Direction.UP);
        assertTrue(player.getMainHandItem().is(QuantumFluids.COLD_BUCKET));
    }

    @Test
    void minedMachinesDropTheirTierItemAndCryogenicOnesKeepTheirFluid() {
        BlockPos pos = origin().offset(0, 1, 70);
        List<BlockPos> spots = List.of(pos, pos.east(3), pos.east(6));
        put(RenroVel.INDUSTRIAL_CRUSHER, spots.get(0));
        put(StoneMachines.ADVANCED, spots.get(1));
        put(ThermalMachines.MIXER.asItem(), spots.get(2));
        use(new ItemStack(Items.WATER_BUCKET), spots.get(2), Direction.UP);
        ItemStack pickaxe = new ItemStack(QuantumTools.PICKAXE);
        // The pickaxe is charged so it can mine each machine.
        ToolCharge.energy(pickaxe, 10_000);
        for (BlockPos spot : spots) {
            player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
            // The player stands 2.5 blocks north of each spot so it is within reach.
            player.setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() - 2.5);
            assertTrue(player.gameMode.destroyBlock(spot));
        }
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(8, 1, 1))
                .stream().map(ItemEntity::getItem).toList();
        // Exactly three drops are expected, in placement order, each the item of the tier that was
        // placed.
        assertEquals(List.of(RenroVel.INDUSTRIAL_CRUSHER, StoneMachines.ADVANCED, ThermalMachines.MIXER.asItem()),
                drops.stream().map(ItemStack::getItem).toList());
        use(drops.get(2), spots.get(2), Direction.UP);
        // Placing the mined mixer back restores the one B of water poured into it earlier.
        assertEquals(ThermalMachineBlockEntity.B, ((ThermalMachineBlockEntity) level.getBlockEntity(spots.get(2))).fluids().input.amount);
    }
}
