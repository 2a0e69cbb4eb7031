/*
 * Runs the energy blocks in a live level through player actions: generators burning fuel into
 * cells over cables, conversion kits raising block tiers, the resonator's shard queue, the
 * two-block advanced generator, cell multiblocks with modules, network sharing, and energy in
 * quantum gear. The put and useAt helpers first move the player 3.5 blocks south of the target so
 * it is in reach, and put also lays bedrock where the floor is air. open, shiftIn and lastOverlay
 * let the tests work menus and read the key of the last overlay message. insertEnergy commits a
 * Team Reborn energy insertion inside its own outer Fabric transaction.
 */
package pt.renrovel.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.armor.QuantumArmor;
import pt.renrovel.block.AdvancedGeneratorTopBlockEntity;
import pt.renrovel.block.CombustionGeneratorBlock;
import pt.renrovel.block.CombustionGeneratorBlockEntity;
import pt.renrovel.block.QuantumCellBlock;
import pt.renrovel.block.QuantumCellBlockEntity;
import pt.renrovel.block.QuantumResonatorBlockEntity;
import pt.renrovel.machine.CellMultiblockLayout;
import pt.renrovel.menu.CombustionGeneratorMenu;
import pt.renrovel.network.RenroVelReceiver;
import pt.renrovel.stone.StoneMachines;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;
import team.reborn.energy.api.EnergyStorage;

class EnergyJobTest extends ModTest {
    /** Places the item's block at pos on a bedrock floor, as a player would on the ground. */
    private <T extends BlockEntity> T put(Item item, BlockPos pos) {
        // Flag 3 sends the floor update and block change, so the block placed on top rests on a
        // real block.
        if (level.getBlockState(pos.below()).isAir()) level.setBlock(pos.below(), Blocks.BEDROCK.defaultBlockState(), 3);
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        return place(item, pos);
    }

    /** The player steps within reach of pos (three blocks south of it) and uses the stack on its top. */
    private void useAt(ItemStack stack, BlockPos pos) {
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        use(stack, pos, Direction.UP);
    }

    /** Opens the block's menu with an empty hand. */
    private AbstractContainerMenu open(BlockPos pos) {
        useAt(ItemStack.EMPTY, pos);
        return player.containerMenu;
    }

    /** Shift-clicks the stack from the first main-inventory slot into the open menu. */
    private void shiftIn(AbstractContainerMenu menu, ItemStack stack) {
        player.getInventory().setItem(9, stack);
        // Player inventory slots follow the machine's slots in the menu. size - 36 is therefore
        // the first main-inventory slot, which is inventory index 9, where the stack was just put.
        menu.clicked(menu.slots.size() - 36, 0, ContainerInput.QUICK_MOVE, player);
    }

    private String lastOverlay() {
        // The cast assumes the last overlay is translatable; a literal message would throw
        // ClassCastException here.
        return ((TranslatableContents) player.overlayMessages.getLast().getContents()).getKey();
    }

    /** Places the cell item facing north at pos, then its 2x4x2 shell of capacitors and casings. */
    private QuantumCellBlockEntity buildCell(Item item, BlockPos pos, int parts) {
        QuantumCellBlockEntity cell = put(item, pos);
        // The list skips index 0, the cell block itself. Passing 15 places every part, and 14
        // leaves the last one out, as the formation test does on purpose.
        for (CellMultiblockLayout.Cell part : CellMultiblockLayout.CELLS.subList(1, 1 + parts)) {
            put((part.kind() == CellMultiblockLayout.Kind.CAPACITOR ? RenroVel.CELL_CAPACITOR : RenroVel.CELL_CASING).asItem(),
                    pos.offset(part.x(), part.y(), part.z()));
        }
        return cell;
    }

    private long insertEnergy(EnergyStorage storage, long amount) {
        try (Transaction transaction = Transaction.openOuter()) {
            long moved = storage.insert(amount, transaction);
            // Without the commit the insertion would be rolled back when the transaction closes.
            transaction.commit();
            return moved;
        }
    }

    @Test
    void generatorsBurnCoalIntoACellThroughCables() {
        List<Item> items = List.of(RenroVel.COMBUSTION_GENERATOR.asItem(), RenroVel.INDUSTRIAL_COMBUSTION_GENERATOR,
                RenroVel.ADVANCED_COMBUSTION_GENERATOR);
        // Each tier is built 4 blocks further east, so the three setups do not touch.
        for (int tier = 1; tier <= 3; tier++) {
            BlockPos pos = origin().offset(tier * 4, 0, 0);
            CombustionGeneratorBlockEntity generator = put(items.get(tier - 1), pos);
            put(RenroVel.QUANTUM_CABLE.asItem(), pos.east());
            QuantumCellBlockEntity cell = put(RenroVel.INITIAL_CELL.asItem(), pos.relative(Direction.EAST, 2));
            shiftIn(open(pos), new ItemStack(Items.COAL, 2));
            tick(5);
            // Saved and loaded mid-burn, it goes on at its tier's rate.
            generator.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    generator.saveCustomOnly(level.registryAccess())));
            // The two 5-tick runs around the reload add up to 10 ticks of burning.
            tick(5);
            // One coal is burning and one is still waiting in slot 0.
            assertEquals(1, generator.getItem(0).getCount());
            // 16, 32 and 64 per tick by tier.
            assertEquals(10L * (8 << tier), generator.core().energy().stored() + cell.energy().stored());
            assertTrue(cell.energy().stored() > 0);
        }
        // Fuel through Fabric item storage, a comparator reading the buffer.
        BlockPos pos = origin().offset(0, 0, 8);
        CombustionGeneratorBlockEntity alone = put(RenroVel.ADVANCED_COMBUSTION_GENERATOR, pos);
        try (Transaction transaction = Transaction.openOuter()) {
            // Exactly one charcoal is accepted through the west face.
            assertEquals(1, ItemStorage.SIDED.find(level, pos, Direction.WEST).insert(ItemVariant.of(Items.CHARCOAL), 1, transaction));
            transaction.commit();
        }
        assertTrue(alone.getItem(0).is(Items.CHARCOAL));
        tick(70);
        // No cable is attached, so all 70 × 64 = 4,480 stays in the generator.
        assertEquals(70 * 64L, alone.core().energy().stored());
        assertEquals(1, level.getBlockState(pos).getAnalogOutputSignal(level, pos, Direction.NORTH));
    }

    @Test
    void conversionKitsPromoteEachMachineKind() {
        List<Item> kinds = List.of(RenroVel.COMBUSTION_GENERATOR.asItem(), RenroVel.QUANTUM_RESONATOR.asItem(),
                StoneMachines.BLOCK.asItem(), RenroVel.QUANTUM_CONTROLLER.asItem(), RenroVel.QUANTUM_STORAGE.asItem(),
                RenroVel.QUANTUM_CULTIVATOR.asItem(), RenroVel.QUANTUM_FURNACE.asItem(), RenroVel.QUANTUM_CRUSHER.asItem(),
                RenroVel.QUANTUM_INFUSER.asItem());
        // One kit is spent per block, so 16 - 9 = 7 remain.
        ItemStack kits = new ItemStack(RenroVel.INDUSTRIAL_CONVERSION_KIT, 16);
        for (int i = 0; i < kinds.size(); i++) {
            BlockPos pos = origin().offset(i * 3, 0, 16);
            put(kinds.get(i), pos);
            useAt(kits, pos);
            // Each kind's block state carries a TIER value that must read 2 after the kit.
            assertEquals(2, level.getBlockState(pos).getValue(CombustionGeneratorBlock.TIER), "kind " + i);
        }
        assertEquals(16 - kinds.size(), kits.getCount());
        BlockPos generator = origin().offset(0, 0, 16);
        // A second industrial kit on the same generator is refused with the already_industrial
        // message, and the kit count is not checked again.
        useAt(kits, generator);
        assertEquals("message.renrovel.already_industrial", lastOverlay());
        ItemStack advanced = new ItemStack(RenroVel.ADVANCED_CONVERSION_KIT, 2);
        useAt(advanced, generator);
        // The advanced kit lifts the generator to tier 3 and adds its top block above. One of the
        // two kits is spent.
        assertEquals(3, level.getBlockState(generator).getValue(CombustionGeneratorBlock.TIER));
        assertTrue(level.getBlockState(generator.above()).is(RenroVel.ADVANCED_GENERATOR_TOP));
        assertEquals(1, advanced.getCount());
        // A creative player keeps the kit; a cell without its shell asks to be built first.
        player.setGameMode(GameType.CREATIVE);
        // In creative mode the resonator at (3, 0, 16) reaches tier 3 and the kit count stays at
        // 1.
        useAt(advanced, origin().offset(3, 0, 16));
        assertEquals(3, level.getBlockState(origin().offset(3, 0, 16)).getValue(CombustionGeneratorBlock.TIER));
        assertEquals(1, advanced.getCount());
        BlockPos cell = origin().offset(0, 0, 20);
        put(RenroVel.QUANTUM_CELL.asItem(), cell);
        useAt(kits, cell);
        assertEquals("message.renrovel.cell.build_first", lastOverlay());
        BlockPos built = origin().offset(4, 0, 20);
        buildCell(RenroVel.QUANTUM_CELL.asItem(), built, 15);
        // The tick lets the full shell form before the kit is used on it.
        tick(1);
        useAt(kits, built);
        assertEquals(2, level.getBlockState(built).getValue(QuantumCellBlock.TIER));
        assertTrue(level.getBlockState(built).getValue(QuantumCellBlock.FORMED));
        // Picked, the tier-2 cell gives its own item.
        player.gameMode.pickItemFromBlock(built, false);
        assertTrue(player.getMainHandItem().is(RenroVel.INDUSTRIAL_CELL));
    }

    @Test
    void resonatorQueuesShardsAndBurnsThem() {
        BlockPos pos = origin().offset(0, 0, 24);
        QuantumResonatorBlockEntity resonator = put(RenroVel.QUANTUM_RESONATOR.asItem(), pos);
        ItemStack shards = new ItemStack(Items.AMETHYST_SHARD, 66);
        // Each use queues one shard, so 64 uses give 64 queued.
        for (int i = 0; i < 64; i++) useAt(shards, pos);
        assertEquals("message.renrovel.resonator.status", lastOverlay());
        assertEquals(64, resonator.core().queuedFuel());
        // Once the queue is full, the next use is refused with fuel_full, leaving 66 - 64 = 2
        // shards.
        useAt(shards, pos);
        assertEquals("message.renrovel.resonator.fuel_full", lastOverlay());
        assertEquals(2, shards.getCount());
        tick(10);
        assertEquals(63, resonator.core().queuedFuel());
        // Ten ticks burn one shard: 63 stay queued and 10 × 64 = 640 is stored.
        assertEquals(640L, resonator.core().energy().stored());
    }

    @Test
    void advancedTopServesItsBaseAndGoesWithIt() {
        BlockPos pos = origin().offset(0, 0, 28);
        CombustionGeneratorBlockEntity generator = put(RenroVel.ADVANCED_COMBUSTION_GENERATOR, pos);
        assertInstanceOf(AdvancedGeneratorTopBlockEntity.class, level.getBlockEntity(pos.above()));
        // The menu opened from the top block refers to the base generator, so both blocks serve
        // one machine.
        assertTrue(((CombustionGeneratorMenu) open(pos.above())).references(generator));
        try (Transaction transaction = Transaction.openOuter()) {
            ItemStorage.SIDED.find(level, pos.above(), Direction.EAST).insert(ItemVariant.of(Items.COAL), 3, transaction);
            transaction.commit();
        }
        // Coal inserted through the top's east face ends up in the base's fuel slot.
        assertEquals(3, generator.getItem(0).getCount());
        BlockPos resonatorPos = pos.relative(Direction.EAST, 3);
        QuantumResonatorBlockEntity resonator = put(RenroVel.ADVANCED_RESONATOR, resonatorPos);
        useAt(new ItemStack(Items.AMETHYST_SHARD, 5), resonatorPos.above());
        // Using five shards on the top queues one, because each use takes a single shard.
        assertEquals(1, resonator.core().queuedFuel());
        player.gameMode.destroyBlock(pos);
        tick(1);
        // One tick after the base is destroyed, the top is gone too.
        assertTrue(level.getBlockState(pos.above()).isAir());
    }

    @Test
    void cellFormsWithItsShellStoresAndHandsOutEnergy() {
        BlockPos pos = origin().offset(0, 0, 32);
        // Fourteen parts leave the shell one short, so the cell stays unformed and stores nothing,
        // although a creative cell is cabled to it.
        QuantumCellBlockEntity cell = buildCell(RenroVel.INDUSTRIAL_CELL, pos, 14);
        put(RenroVel.QUANTUM_CABLE.asItem(), pos.west());
        put(RenroVel.CREATIVE_CELL.asItem(), pos.relative(Direction.WEST, 2));
        put(RenroVel.QUANTUM_CABLE.asItem(), pos.relative(Direction.EAST, 2));
        RenroVelReceiver crusher = put(RenroVel.QUANTUM_CRUSHER.asItem(), pos.relative(Direction.EAST, 3));
        tick(10);
        assertFalse(level.getBlockState(pos).getValue(QuantumCellBlock.FORMED));
        assertEquals(0L, cell.energy().stored());
        // The last casing at (1, 3, 1) completes the shell. Within 20 ticks the cell forms,
        // charges, and passes energy on through the east cable to the crusher.
        put(RenroVel.CELL_CASING.asItem(), pos.offset(1, 3, 1));
        tick(20);
        assertTrue(level.getBlockState(pos).getValue(QuantumCellBlock.FORMED));
        assertTrue(cell.energy().stored() > 0);
        assertTrue(crusher.energy().stored() > 0);

        // A tier-3 cell takes modules from its menu and Team Reborn energy on any face but its front.
        pos = origin().offset(0, 0, 40);
        cell = buildCell(RenroVel.ADVANCED_CELL, pos, 15);
        tick(1);
        AbstractContainerMenu menu = open(pos);
        for (Item module : List.of(RenroVel.CAPACITY_MODULE, RenroVel.ENERGY_INPUT_MODULE, RenroVel.ENERGY_OUTPUT_MODULE)) {
            shiftIn(menu, new ItemStack(module));
        }
        // With the three modules in, the capacity is 8,192,000 and both transfer rates are 8,192.
        assertEquals(8_192_000L, cell.energy().capacity());
        assertEquals(8192L, cell.energy().maxReceive());
        assertEquals(8192L, cell.energy().maxExtract());
        assertFalse(EnergyStorage.SIDED.find(level, pos, Direction.NORTH).supportsInsertion());
        // Inserting 10,000 on the west face is capped at the 8,192 receive rate.
        assertEquals(8192L, insertEnergy(EnergyStorage.SIDED.find(level, pos, Direction.WEST), 10_000));

        // Broken with a charged pickaxe and placed again, it keeps its energy and modules.
        ItemStack pickaxe = new ItemStack(QuantumTools.PICKAXE);
        ToolCharge.energy(pickaxe, 10_000);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        // The player stands north of the cell, on the face opposite its south-side reach position,
        // before breaking it.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5);
        assertTrue(player.gameMode.destroyBlock(pos));
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        // Only one item entity lies within a block of the cell, and it is the tier-3 cell item.
        assertEquals(1, drops.size());
        assertTrue(drops.getFirst().getItem().is(RenroVel.ADVANCED_CELL));
        // The dropped stack is used on the block below, placing the cell back at pos.
        use(drops.getFirst().getItem(), pos.below(), Direction.UP);
        cell = (QuantumCellBlockEntity) level.getBlockEntity(pos);
        assertEquals(8192L, cell.energy().stored());
        assertEquals(8_192_000L, cell.energy().capacity());
        // The initial cell works alone.
        BlockPos single = origin().offset(6, 0, 40);
        put(RenroVel.INITIAL_CELL.asItem(), single);
        // A lone initial cell accepts only 64 of the 5,000 offered in one insertion.
        assertEquals(64L, insertEnergy(EnergyStorage.SIDED.find(level, single, Direction.UP), 5000));
    }

    @Test
    void oneSourceFeedsMachinesInTurnAndCellsLast() {
        BlockPos pos = origin().offset(0, 0, 48);
        put(RenroVel.COMBUSTION_GENERATOR.asItem(), pos);
        // The second of the three blocks east of the generator is the network extender; the other
        // two are cables.
        for (int i = 1; i <= 3; i++) put((i == 2 ? RenroVel.NETWORK_EXTENDER : RenroVel.QUANTUM_CABLE).asItem(), pos.relative(Direction.EAST, i));
        // The crusher and furnace sit beside the first and third cables, so both are reached
        // before the cell at the east end.
        RenroVelReceiver first = put(RenroVel.QUANTUM_CRUSHER.asItem(), pos.offset(1, 0, 1));
        RenroVelReceiver second = put(RenroVel.QUANTUM_FURNACE.asItem(), pos.offset(3, 0, 1));
        QuantumCellBlockEntity cell = put(RenroVel.INITIAL_CELL.asItem(), pos.relative(Direction.EAST, 4));
        shiftIn(open(pos), new ItemStack(Items.COAL));
        tick(4);
        // Four ticks at the base rate make 4 × 16 = 64, split 32 and 32 between the two machines.
        // The cell gets 0.
        assertEquals(32L, first.energy().stored());
        assertEquals(32L, second.energy().stored());
        assertEquals(0L, cell.energy().stored());
        useAt(ItemStack.EMPTY, pos.east());
        assertEquals("message.renrovel.cable.expanded_status", lastOverlay());
        Object[] args = ((TranslatableContents) player.overlayMessages.getLast().getContents()).getArgs();
        // Cables (the extender among them), machines, extenders.
        assertEquals(List.of(3, 4, 1), List.of(args[0], args[2], args[4]));
    }

    @Test
    void quantumGearAcceptsEnergyButGivesNoneBack() {
        for (Item item : List.of(QuantumTools.PICKAXE, QuantumArmor.HELMET)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            EnergyStorage storage = ContainerItemContext.ofPlayerHand(player, InteractionHand.MAIN_HAND).find(EnergyStorage.ITEM);
            // The full 1,000 is accepted on an empty item.
            assertEquals(1000L, insertEnergy(storage, 1000));
            // The storage is looked up again from the hand, so the 1,000 is read back from the
            // stack itself.
            storage = ContainerItemContext.ofPlayerHand(player, InteractionHand.MAIN_HAND).find(EnergyStorage.ITEM);
            assertEquals(1000L, storage.getAmount());
            assertFalse(storage.supportsExtraction());
            try (Transaction transaction = Transaction.openOuter()) {
                // The transaction is never committed, so even a non-zero extraction could not
                // change the stack.
                assertEquals(0L, storage.extract(500, transaction));
            }
        }
    }
}
