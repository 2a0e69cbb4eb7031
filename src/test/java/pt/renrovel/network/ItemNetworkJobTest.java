/*
 * End-to-end tests of the item network, run against the live level and player that ModTest
 * provides. Each test takes its own strip of ground with area and lays a creative cell and a row
 * of cables with network. It places machines south of those cables, ticks the world, and then
 * works them as a player or client would: block use, menu clicks, Fabric transfer storages and
 * client payloads. shiftIn and slotOf find a stack by identity in player.containerMenu, so they
 * must run while the menu just opened is still open. The assertions pin exact numbers, such as
 * energy per tick, slot counts and item totals.
 */
package pt.renrovel.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumControllerBlockEntity;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.block.QuantumExporterBlockEntity;
import pt.renrovel.block.QuantumImporterBlockEntity;
import pt.renrovel.block.QuantumStorageBlock;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.block.StorageStructure;
import pt.renrovel.crafting.CraftingTerminalMenu;
import pt.renrovel.fluid.FluidNodeBlockEntity;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.machine.StorageMultiblockLayout;
import pt.renrovel.menu.QuantumControllerMenu;
import pt.renrovel.menu.QuantumCrusherMenu;
import pt.renrovel.menu.QuantumStorageMenu;
import pt.renrovel.menu.QuantumTerminalMenu;
import pt.renrovel.portable.PortableConfigMenu;
import pt.renrovel.portable.PortableData;
import pt.renrovel.portable.PortableTerminals;

class ItemNetworkJobTest extends ModTest {
    /** The n-th 16-block strip of this class's area, with a dirt floor. */
    private BlockPos area(int n) {
        // Strips sit 16 blocks apart along z, and the floor covers z -4 to 11 around o, which is
        // 16 rows. Strip n therefore ends at 16n+11 and strip n+1 starts at 16n+12, so tests never
        // share ground. The floor is laid at y-1, and flag 3 both updates neighbours and sends the
        // change to clients.
        BlockPos o = origin().offset(0, 0, 16 * n);
        for (int x = -2; x < 14; x++) for (int z = -4; z < 12; z++) level.setBlock(o.offset(x, -1, z), Blocks.DIRT.defaultBlockState(), 3);
        // The player is moved onto the strip so that block use, menus and the portable terminal's
        // range check all happen from here.
        player.setPos(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        return o;
    }

    /** A creative cell at o and cables east of it; machines placed south of a cable join the network. */
    private void network(BlockPos o, int cables) {
        place(RenroVel.CREATIVE_CELL.asItem(), o);
        // Cables run from o.east(1) to o.east(cables). Each test puts its machines at
        // o.east(i).south(), touching cable i.
        for (int i = 1; i <= cables; i++) place(RenroVel.QUANTUM_CABLE.asItem(), o.east(i));
    }

    /** The player shift-clicks the stack from the first main inventory slot into the open menu. */
    private void shiftIn(ItemStack stack) {
        // Index 9 is the first slot after the nine hotbar slots. slotOf then finds where the open
        // menu shows this exact object.
        player.getInventory().setItem(9, stack);
        player.containerMenu.clicked(slotOf(stack), 0, ContainerInput.QUICK_MOVE, player);
    }

    /** The menu slot showing this very stack. */
    private int slotOf(ItemStack stack) {
        int index = 0;
        while (player.containerMenu.getSlot(index).getItem() != stack) index++;
        return index;
    }

    private void insert(BlockPos pos, Item item, int count) {
        // The insert asserts that the whole count was accepted and is kept only because of the
        // commit. Closing an outer transaction without commit rolls the insert back. If find
        // returns null for that block and side, the call throws a NullPointerException.
        try (Transaction tx = Transaction.openOuter()) {
            assertEquals(count, ItemStorage.SIDED.find(level, pos, Direction.UP).insert(ItemVariant.of(item), count, tx));
            tx.commit();
        }
    }

    private int count(net.minecraft.world.Container container, Item item) {
        int total = 0;
        // Sums counts over every slot holding the item, so stacks split across slots add up. For
        // example, 5 gold in one slot gives 5.
        for (int i = 0; i < container.getContainerSize(); i++) if (container.getItem(i).is(item)) total += container.getItem(i).getCount();
        return total;
    }

    private ItemStack dropped(Item item, BlockPos near) {
        // Looks in a box inflated by 3 blocks around near. getFirst throws if no matching item
        // entity is there, so the test fails at this point if the block did not drop.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(near).inflate(3), e -> e.getItem().is(item)).getFirst().getItem();
    }

    private AbstractContainerMenu clientMenu() {
        // This reads the client player's open menu, not the server player's. Values shown here
        // arrive only through sync, which is why the tests tick before reading them.
        return Minecraft.getInstance().player.containerMenu;
    }

    @Test
    void storageTakesAndGivesItemsAndKeepsThemWhenBroken() {
        BlockPos o = area(0);
        network(o, 2);
        BlockPos pos = o.east().south();
        QuantumStorageBlockEntity storage = place(RenroVel.QUANTUM_STORAGE.asItem(), pos);
        QuantumStorageBlockEntity industrial = place(RenroVel.INDUSTRIAL_STORAGE, o.east(2).south());
        tick(5);
        // The energy is sampled after 5 ticks of setup, so the 10 measured ticks start from a
        // connected, running block.
        long charged = storage.energy().stored();
        tick(10);
        assertTrue(storage.isOnline());
        // The test expects a net gain of 256 - 2 = 254 per tick, which is 2540 over the 10 ticks.
        assertEquals(charged + 10 * (256 - 2), storage.energy().stored());
        assertEquals(108, industrial.getContainerSize());
        use(ItemStack.EMPTY, pos, Direction.UP);
        // The iron lands in storage slot 0. The capacity module then raises the size to 90 slots.
        shiftIn(new ItemStack(Items.IRON_INGOT, 10));
        shiftIn(new ItemStack(RenroVel.CAPACITY_MODULE));
        assertEquals(10, storage.getItem(0).getCount());
        assertEquals(90, storage.getContainerSize());
        WorldlyContainer hopper = (WorldlyContainer) HopperBlockEntity.getBlockContainer(level, pos, level.getBlockState(pos));
        assertTrue(hopper.canTakeItemThroughFace(0, hopper.getItem(0), Direction.DOWN));
        // Taking one ingot through the hopper view leaves 9 iron. That 9 is what the rebuilt block
        // must still hold after it is broken.
        assertEquals(1, hopper.removeItem(0, 1).getCount());
        insert(pos, Items.GOLD_INGOT, 5);
        // Menu slot 1 holds the gold that was just inserted, because slot 0 has the iron. A quick
        // move takes all 5 gold out to the player.
        player.containerMenu.clicked(1, 0, ContainerInput.QUICK_MOVE, player);
        assertEquals(5, count(player.getInventory(), Items.GOLD_INGOT));
        player.closeContainer();
        player.gameMode.destroyBlock(industrial.getBlockPos());
        // The industrial block stands one block east of pos, inside the 3-block search box, so
        // dropped can look near pos.
        assertEquals(1, dropped(RenroVel.INDUSTRIAL_STORAGE, pos).getCount());
        player.gameMode.destroyBlock(pos);
        // The dropped block item is placed back at pos by using it on the floor block below.
        use(dropped(RenroVel.QUANTUM_STORAGE.asItem(), pos), pos.below(), Direction.UP);
        QuantumStorageBlockEntity again = (QuantumStorageBlockEntity) level.getBlockEntity(pos);
        // 10 iron in, minus the 1 taken through the hopper view, leaves 9. Together with the 90
        // slots, this shows that both the items and the module went with the broken block.
        assertEquals(9, count(again, Items.IRON_INGOT));
        assertEquals(90, again.getContainerSize());
    }

    @Test
    void dataCenterFormsHeatsCoolsAndOverflowsIntoItsArchive() {
        BlockPos o = area(1);
        // The root sits 4 blocks into the strip, so the multiblock's cells land on the dirt floor.
        BlockPos root = o.offset(4, 0, 4);
        QuantumStorageBlockEntity center = place(RenroVel.DATA_CENTER, root);
        Direction facing = center.getBlockState().getValue(QuantumStorageBlock.FACING);
        // The cell and the cable are placed in line along the facing that placement gave the
        // centre, two blocks and one block away.
        place(RenroVel.CREATIVE_CELL.asItem(), root.relative(facing, 2));
        place(RenroVel.QUANTUM_CABLE.asItem(), root.relative(facing));
        tick(2);
        // This pins the exact inspection record the block reports before any of its parts stand.
        assertEquals(new StorageStructure.Inspection(StorageStructure.MISSING, 16, 6, 2, 0), center.inspection());
        for (StorageMultiblockLayout.Cell cell : StorageMultiblockLayout.CELLS) {
            Item part = switch (cell.kind()) {
                case CASING -> RenroVel.DATA_CASING.asItem();
                case BANK -> RenroVel.DATA_BANK.asItem();
                case COOLER -> RenroVel.DATA_COOLER.asItem();
                // Kinds other than casing, bank and cooler are skipped, so only those three kinds
                // are placed.
                default -> null;
            };
            if (part != null) place(part, StorageStructure.position(root, facing, cell));
        }
        tick(40);
        assertTrue(center.isOnline());
        // Once formed, the data center reports 216 slots.
        assertEquals(216, center.getContainerSize());
        int hot = center.temperature();
        assertTrue(hot > 200);
        use(new ItemStack(Items.WATER_BUCKET), root, Direction.UP);
        tick(20);
        assertTrue(center.temperature() < hot);
        use(new ItemStack(QuantumFluids.COLD_BUCKET), root, Direction.UP);
        tick(10);
        assertTrue(center.externalCooling().fluids.output.amount > 0);

        use(ItemStack.EMPTY, root, Direction.UP);
        shiftIn(new ItemStack(RenroVel.INFINITY_MODULE));
        assertNull(HopperBlockEntity.getBlockContainer(level, root, level.getBlockState(root)));
        // 216 × 64 + 100 = 13,924 cobblestone. 13,824 fill every slot as full stacks, and the
        // remaining 100 must land in the overflow archive. The helper also asserts that all 13,924
        // were accepted.
        insert(root, Items.COBBLESTONE, 216 * 64 + 100);
        assertEquals(100, center.overflow().count(ItemVariant.of(Items.COBBLESTONE)));
        tick(20);
        QuantumStorageMenu menu = (QuantumStorageMenu) clientMenu();
        // The action carries the menu's current view revision and names entry 0 with SHIFT_LEFT.
        // It gives the player one stack of 64.
        ClientPlayNetworking.send(new TerminalActionPayload(menu.containerId, menu.viewRevision(), 0, QuantumTerminalMenu.SHIFT_LEFT));
        assertEquals(64, count(player.getInventory(), Items.COBBLESTONE));
    }

    @Test
    void controllerPaysUpkeepAndCountsItsNetwork() {
        BlockPos o = area(2);
        network(o, 3);
        QuantumControllerBlockEntity controller = place(RenroVel.QUANTUM_CONTROLLER.asItem(), o.east().south());
        place(RenroVel.QUANTUM_STORAGE.asItem(), o.east(2).south());
        tick(5);
        insert(o.east(2).south(), Items.IRON_INGOT, 70);
        tick(25);
        long charged = controller.energy().stored();
        tick(10);
        assertTrue(controller.isOnline());
        // With the extra cable on this network, the expected net gain is 256 - 4 = 252 per tick,
        // which is 2520 over the 10 ticks.
        assertEquals(charged + 10 * (256 - 4), controller.energy().stored());
        use(ItemStack.EMPTY, o.east().south(), Direction.UP);
        // One tick lets the new menu's values sync to the client menu read just below.
        tick(1);
        QuantumControllerMenu menu = (QuantumControllerMenu) clientMenu();
        assertEquals(3, menu.cableCount());
        assertEquals(1, menu.unitCount());
        assertEquals(54, menu.totalSlots());
        // The 70 iron inserted earlier are counted across the network. This takes more than one
        // stack's worth, since 70 is above 64.
        assertEquals(70, menu.totalItems());
        assertTrue(menu.storedEnergy() > 0);
    }

    @Test
    void terminalListsSearchesWithdrawsInsertsMovesFluidAndOpensCrafting() {
        BlockPos o = area(3);
        network(o, 4);
        place(RenroVel.QUANTUM_CONTROLLER.asItem(), o.east().south());
        place(RenroVel.QUANTUM_STORAGE.asItem(), o.east(2).south());
        place(RenroVel.QUANTUM_TERMINAL.asItem(), o.east(3).south());
        FluidNodeBlockEntity tank = place(QuantumFluids.TANK.asItem(), o.east(4).south());
        tick(5);
        insert(o.east(2).south(), Items.IRON_INGOT, 10);
        insert(o.east(2).south(), Items.GOLD_INGOT, 5);
        tick(25);
        use(ItemStack.EMPTY, o.east(3).south(), Direction.UP);
        tick(1);
        QuantumTerminalMenu menu = (QuantumTerminalMenu) clientMenu();
        // The two entries are the iron and the gold inserted above.
        assertEquals(2, menu.entryCount());
        ClientPlayNetworking.send(new TerminalSearchPayload(menu.containerId, "gold"));
        // The search payload filters the view, and only gold matches "gold".
        assertEquals(1, menu.entryCount());
        ClientPlayNetworking.send(new TerminalActionPayload(menu.containerId, menu.viewRevision(), 0, QuantumTerminalMenu.SHIFT_LEFT));
        assertEquals(5, count(player.getInventory(), Items.GOLD_INGOT));
        // The 5 withdrawn gold are taken from inventory index 8, the last hotbar slot.
        ItemStack gold = player.getInventory().getItem(8);
        player.containerMenu.clicked(slotOf(gold), 0, ContainerInput.PICKUP, player);
        // LEFT on entry 0 with gold on the cursor puts the carried stack back into the network,
        // which empties the cursor.
        ClientPlayNetworking.send(new TerminalActionPayload(menu.containerId, menu.viewRevision(), 0, QuantumTerminalMenu.LEFT));
        assertTrue(player.containerMenu.getCarried().isEmpty());
        ClientPlayNetworking.send(new TerminalSearchPayload(menu.containerId, ""));
        // Clearing the search shows everything again: 10 iron plus 5 returned gold gives 15.
        assertEquals(15, menu.totalItems());

        assertTrue(player.containerMenu.clickMenuButton(player, QuantumTerminalMenu.FLUID_TAB));
        player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        ClientPlayNetworking.send(new TerminalActionPayload(menu.containerId, menu.viewRevision(), 0, QuantumTerminalMenu.LEFT));
        // 81,000 is one bucket in Fabric's fluid units, so the whole bucket went into the tank on
        // the network.
        assertEquals(81000, tank.storedAmount());
        ClientPlayNetworking.send(new TerminalActionPayload(menu.containerId, menu.viewRevision(), 0, QuantumTerminalMenu.LEFT));
        assertEquals(0, tank.storedAmount());
        // The second click takes the bucket's worth back out. The tank drops to 0 and the player
        // again carries a water bucket.
        assertTrue(player.containerMenu.getCarried().is(Items.WATER_BUCKET));

        player.containerMenu.setCarried(ItemStack.EMPTY);
        // With FLUID_TAB shown and nothing carried, the SHIFT_LEFT button id switches the player
        // to the crafting terminal menu.
        assertTrue(player.containerMenu.clickMenuButton(player, QuantumTerminalMenu.SHIFT_LEFT));
        assertInstanceOf(CraftingTerminalMenu.class, player.containerMenu);
    }

    @Test
    void importerPullsEightItemsEveryTwentyTicksAndCyclesItsSide() {
        BlockPos o = area(4);
        network(o, 3);
        place(RenroVel.QUANTUM_CONTROLLER.asItem(), o.east().south());
        QuantumStorageBlockEntity storage = place(RenroVel.QUANTUM_STORAGE.asItem(), o.east(2).south());
        ChestBlockEntity chest = place(Items.CHEST, o.east(3).south());
        chest.setItem(0, new ItemStack(Items.IRON_INGOT, 20));
        // The cable above the chest connects the importer, which sits above the chest, to the
        // network's cable row.
        place(RenroVel.QUANTUM_CABLE.asItem(), o.east(3).above());
        QuantumImporterBlockEntity importer = place(RenroVel.QUANTUM_IMPORTER.asItem(), o.east(3).south().above());
        tick(20);
        assertEquals(8, count(storage, Items.IRON_INGOT));
        // 20 - 8 = 12 ingots are left in the chest after one 20-tick cycle.
        assertEquals(12, count(chest, Items.IRON_INGOT));
        assertEquals(8, importer.totalImported());
        use(ItemStack.EMPTY, importer.getBlockPos(), Direction.UP);
        // One press of button 0 turns the importer's facing to UP.
        assertTrue(player.containerMenu.clickMenuButton(player, 0));
        assertEquals(Direction.UP, importer.getBlockState().getValue(pt.renrovel.block.QuantumImporterBlock.FACING));
    }

    @Test
    void exporterFillsTheChestUpToItsStockTarget() {
        BlockPos o = area(5);
        network(o, 3);
        place(RenroVel.QUANTUM_CONTROLLER.asItem(), o.east().south());
        place(RenroVel.QUANTUM_STORAGE.asItem(), o.east(2).south());
        tick(5);
        insert(o.east(2).south(), Items.IRON_INGOT, 100);
        ChestBlockEntity chest = place(Items.CHEST, o.east(3).south());
        place(RenroVel.QUANTUM_CABLE.asItem(), o.east(3).above());
        QuantumExporterBlockEntity exporter = place(RenroVel.QUANTUM_EXPORTER.asItem(), o.east(3).south().above());
        use(ItemStack.EMPTY, exporter.getBlockPos(), Direction.UP);
        // One iron ingot is shifted into the exporter's menu. The limit payload then sets the
        // stock target to 20.
        shiftIn(new ItemStack(Items.IRON_INGOT));
        ClientPlayNetworking.send(new ExporterLimitPayload(clientMenu().containerId, 20));
        tick(100);
        // 100 ingots are available and 100 ticks pass, yet the chest holds exactly 20, so
        // exporting stops at the target.
        assertEquals(20, count(chest, Items.IRON_INGOT));
    }

    @Test
    void linkedCrusherIsStockedFromTheNetworkAndSendsItsDustBack() {
        BlockPos o = area(6);
        network(o, 3);
        place(RenroVel.QUANTUM_CONTROLLER.asItem(), o.east().south());
        QuantumStorageBlockEntity storage = place(RenroVel.QUANTUM_STORAGE.asItem(), o.east(2).south());
        tick(5);
        insert(o.east(2).south(), Items.RAW_IRON, 32);
        QuantumCrusherBlockEntity crusher = place(RenroVel.QUANTUM_CRUSHER.asItem(), o.east(3).south());
        use(ItemStack.EMPTY, crusher.getBlockPos(), Direction.UP);
        // FIRST_ACTION + 99 switches to the link settings menu. The clicks that follow are each
        // accepted, and after button 398 the crusher's own menu is open again.
        assertTrue(player.containerMenu.clickMenuButton(player, MachineItemLink.FIRST_ACTION + 99));
        assertInstanceOf(MachineLinkSettingsMenu.class, player.containerMenu);
        ItemStack sample = new ItemStack(Items.RAW_IRON);
        player.getInventory().setItem(9, sample);
        // The raw iron sample is picked up onto the cursor, ready for the settings button pressed
        // next.
        player.containerMenu.clicked(slotOf(sample), 0, ContainerInput.PICKUP, player);
        assertTrue(player.containerMenu.clickMenuButton(player, MachineItemLink.FIRST_ACTION + 3));
        assertTrue(player.containerMenu.clickMenuButton(player, MachineItemLink.FIRST_ACTION));
        assertTrue(player.containerMenu.clickMenuButton(player, 398));
        assertInstanceOf(QuantumCrusherMenu.class, player.containerMenu);
        tick(200);
        assertTrue(count(storage, RenroVel.IRON_DUST) > 0);
        // Over 200 ticks, raw iron is drawn from storage and dust comes back, so both counts move.
        assertTrue(count(storage, Items.RAW_IRON) < 32);
    }

    @Test
    void portableTerminalBindsOpensRemotelyAndReportsWhyNot() {
        BlockPos o = area(7);
        network(o, 3);
        place(RenroVel.QUANTUM_CONTROLLER.asItem(), o.east().south());
        place(RenroVel.QUANTUM_STORAGE.asItem(), o.east(2).south());
        BlockPos terminal = o.east(3).south();
        place(RenroVel.QUANTUM_TERMINAL.asItem(), terminal);
        // This terminal stands away from the cell and the cables, so nothing feeds it.
        BlockPos unpowered = o.offset(10, 0, 6);
        place(RenroVel.QUANTUM_TERMINAL.asItem(), unpowered);
        tick(25);
        ItemStack portable = new ItemStack(PortableTerminals.ITEM);
        player.setShiftKeyDown(true);
        // Using the portable terminal on a block while sneaking binds it to that terminal.
        use(portable, terminal, Direction.UP);
        player.setShiftKeyDown(false);
        assertTrue(PortableData.binding(portable).isPresent());
        player.gameMode.useItem(player, level, portable, InteractionHand.MAIN_HAND);
        tick(5);
        QuantumTerminalMenu remote = assertInstanceOf(QuantumTerminalMenu.class, player.containerMenu);
        assertTrue(remote.remote());
        player.closeContainer();

        // Moving the player 200 blocks east of the strip makes the bound terminal refuse with the
        // out_of_range message.
        player.setPos(o.getX() + 200.5, o.getY(), o.getZ() + 0.5);
        player.gameMode.useItem(player, level, portable, InteractionHand.MAIN_HAND);
        assertEquals("gui.renrovel.portable.out_of_range", player.overlayMessages.getLast().getString());
        player.setPos(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
        ItemStack dark = new ItemStack(PortableTerminals.ITEM);
        player.setShiftKeyDown(true);
        use(dark, unpowered, Direction.UP);
        player.setShiftKeyDown(false);
        player.gameMode.useItem(player, level, dark, InteractionHand.MAIN_HAND);
        tick(5);
        // The item bound to the unfed terminal reports no_power instead of opening.
        assertEquals("gui.renrovel.portable.no_power", player.overlayMessages.getLast().getString());

        ItemStack unbound = new ItemStack(PortableTerminals.ITEM);
        player.setItemInHand(InteractionHand.MAIN_HAND, unbound);
        player.gameMode.useItem(player, level, unbound, InteractionHand.MAIN_HAND);
        assertInstanceOf(PortableConfigMenu.class, player.containerMenu);
        shiftIn(new ItemStack(PortableTerminals.PLANETARY));
        // Shifting the PLANETARY item into the config menu sets the unbound item's mode to 1.
        assertEquals(1, PortableData.mode(unbound, level));
    }
}
