/*
 * Builds multiblocks block by block as a player would, then drives them through menus, client
 * payloads and Fabric fluid storages. put places one block against any solid neighbour, and build
 * uses it to grow the structure outward from the controller. It walks the blueprint's cells over
 * and over, placing each one that already touches a standing block. ignite is the shared setup for
 * both stabilizer tests: it builds, powers, commissions and circulates coolant before it presses
 * ignite. The collapse test is placed far along z, so its blast stays away from the other
 * structures.
 */
package pt.renrovel.stabilizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.assembly.AssemblyBlueprint;
import pt.renrovel.block.QuantumCellBlockEntity;
import pt.renrovel.dimension.DimensionMaterials;
import pt.renrovel.enchanting.ChamberBlockEntity;
import pt.renrovel.enchanting.ChamberBlocks;
import pt.renrovel.enchanting.ChamberLayout;
import pt.renrovel.enchanting.ChamberMenu;
import pt.renrovel.enchanting.ChamberSelection;
import pt.renrovel.fluid.QuantumFluids;

class MultiblockJobTest extends ModTest {
    /**
     * One bucket in Fabric's fluid units.
     */
    private static final long BUCKET = 81_000L;

    /** Places the item's block against a solid neighbour (on a bedrock floor where there is none), as a player would. */
    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> T put(Item item, BlockPos pos) {
        // When no neighbour is solid, bedrock is put below and used as the face to click.
        Direction side = side(pos);
        if (side == null) {
            level.setBlock(pos.below(), Blocks.BEDROCK.defaultBlockState(), 3);
            side = Direction.DOWN;
        }
        // The neighbour's face that points back at pos is used, so the new block lands exactly at
        // pos. The result is whatever block entity stands there, or null if there is none.
        use(new ItemStack(item), pos.relative(side), side.getOpposite());
        return (T) level.getBlockEntity(pos);
    }

    private Direction side(BlockPos pos) {
        // Directions are tried in their declared order, which starts with DOWN. A cell with floor
        // under it is therefore placed against the floor.
        for (Direction side : Direction.values()) if (!level.getBlockState(pos.relative(side)).isAir()) return side;
        return null;
    }

    /** Places the controller, then every solid cell of its blueprint, each against one already standing. */
    private <T extends BlockEntity> T build(Item controller, BlockPos root) {
        T entity = put(controller, root);
        var cells = new java.util.ArrayList<>(AssemblyBlueprint.from(root, level.getBlockState(root)).cells());
        // Air cells and the root are dropped, because the root was already placed as the
        // controller.
        cells.removeIf(cell -> cell.air() || cell.pos().equals(root));
        // Each pass runs over a copy, so cells can be removed while looping. Passes repeat until
        // every cell stands, so each cell must end up touching a placed block for the loop to end.
        while (!cells.isEmpty()) for (var cell : List.copyOf(cells)) {
            if (side(cell.pos()) != null) {
                put(cell.expected().asItem(), cell.pos());
                cells.remove(cell);
            }
        }
        return entity;
    }

    @Test
    void chamberCommissionsAndEnchantsABookBySelection() {
        BlockPos root = origin().offset(8, 1, 8);
        ChamberBlockEntity chamber = build(ChamberBlocks.ROOT.asItem(), root);
        BlockPos port = ChamberLayout.position(root, chamber.facing(), ChamberLayout.PORT);
        // The power cell goes directly behind the port, on the side away from the chamber's
        // facing.
        put(RenroVel.CREATIVE_CELL.asItem(), port.relative(chamber.facing().getOpposite()));
        player.setPos(root.getX() + 1.5, root.getY() + 1, root.getZ() + 1.5);
        tick(2);
        use(ItemStack.EMPTY, root.above(), Direction.UP);
        ChamberMenu menu = (ChamberMenu) player.containerMenu;
        assertTrue(menu.clickMenuButton(player, ChamberMenu.ASSEMBLE));
        tick(200);
        assertTrue(chamber.formed());
        player.getInventory().setItem(0, new ItemStack(Items.BOOK));
        player.getInventory().setItem(1, new ItemStack(DimensionMaterials.VOID_SHARD, 10));
        menu.quickMoveStack(player, 29);
        menu.quickMoveStack(player, 30);
        player.giveExperienceLevels(30);
        tick(40);
        // Protection IV, Unbreaking III and Mending: 18,432 energy, 6 shards, 8 levels.
        List<ChamberMenu.Choice> choices = menu.catalog().stream().map(entry -> new ChamberMenu.Choice(entry.id(), entry.max())).toList();
        // The screen shows it as affordable and sends it with the target revision last synced to it.
        menu.broadcastChanges();
        assertTrue(menu.affordable(menu.quote(choices)));
        ClientPlayNetworking.send(new ChamberSelection(menu.containerId, menu.targetRevision(), choices));
        ItemStack result = menu.getSlot(0).getItem();
        assertEquals(Items.ENCHANTED_BOOK, result.getItem());
        assertEquals(3, result.getEnchantments().keySet().size());
        assertEquals(22, player.experienceLevel);
        assertEquals(4, menu.getSlot(1).getItem().getCount());
    }

    /** The position of the stabilizer's floor cell at the given layout offset, and the open face of a port there. */
    private BlockPos port(StabilizerControllerBlockEntity root, int x, int z) {
        // Cells are read as seven per row with x from -3 to 3 shifted by 3. For example, (-1, 6)
        // gives 6*7 - 1 + 3 = 44, (1, 6) gives 46 and (-3, 2) gives 14.
        return StabilizerStructure.position(root.getBlockPos(), root.facing(), StabilizerLayout.CELLS.get(z * 7 + x + 3));
    }

    private Direction face(StabilizerControllerBlockEntity root, int x, int z) {
        return StabilizerPorts.outside(root.facing(), StabilizerLayout.CELLS.get(z * 7 + x + 3));
    }

    /** Ticks while keeping the cold tank topped up through the cold port and draining the hot port. */
    private void circulate(StabilizerControllerBlockEntity root, int ticks) {
        // Each round adds up to 8 buckets of cold fluid and takes up to 8 buckets of hot fluid in
        // one committed transaction, then ticks 20. Ticks are rounded up to whole rounds, so 120
        // is 6 rounds and 130 would be 7. The amounts moved are not checked.
        for (int i = 0; i < ticks; i += 20) {
            try (Transaction tx = Transaction.openOuter()) {
                FluidStorage.SIDED.find(level, port(root, -1, 6), face(root, -1, 6)).insert(FluidVariant.of(QuantumFluids.COLD), 8 * BUCKET, tx);
                FluidStorage.SIDED.find(level, port(root, 1, 6), face(root, 1, 6)).extract(FluidVariant.of(QuantumFluids.HOT), 8 * BUCKET, tx);
                tx.commit();
            }
            tick(20);
        }
    }

    /** Builds a stabilizer, charges it through a power port, passes its test and ignites it (button 8). */
    private StabilizerControllerBlockEntity ignite(BlockPos root) {
        StabilizerControllerBlockEntity controller = build(StabilizerBlocks.CONTROLLER.asItem(), root);
        put(RenroVel.CREATIVE_CELL.asItem(), port(controller, -3, 2).relative(face(controller, -3, 2)));
        // Setting z to -2.5 puts the player just north of the root.
        player.setPos(root.getX() + 0.5, root.getY(), root.getZ() - 2.5);
        tick(250);
        use(ItemStack.EMPTY, root, Direction.UP);
        StabilizerMenu menu = (StabilizerMenu) player.containerMenu;
        assertTrue(menu.clickMenuButton(player, 5));
        tick(4000);
        // After 4000 ticks of charging, stored energy must have reached the startup amount.
        assertTrue(controller.energy().stored() >= CommissioningCore.STARTUP);
        // Ignition is refused at this stage and accepted only after button 6 and the coolant flow.
        // If it is refused, the message names the blocker.
        assertFalse(menu.clickMenuButton(player, 8));
        assertTrue(menu.clickMenuButton(player, 6));
        circulate(controller, 120);
        assertTrue(menu.clickMenuButton(player, 8), "blocker " + controller.ignitionBlocker());
        return controller;
    }

    @Test
    void stabilizerRunsSendsEnergyOutOfItsPortsStopsAndSuppresses() throws Exception {
        StabilizerControllerBlockEntity controller = ignite(origin().offset(32, 1, 8));
        // The consumer cell stands outside the port at (3, 2), index 20, on the opposite side from
        // the power port at (-3, 2).
        QuantumCellBlockEntity consumer = put(RenroVel.INITIAL_CELL.asItem(), port(controller, 3, 2).relative(face(controller, 3, 2)));
        circulate(controller, 240);
        assertEquals(SingularityCore.Mode.RUNNING, controller.reactor().mode());
        assertTrue(consumer.energy().stored() > 0);
        StabilizerMenu menu = (StabilizerMenu) player.containerMenu;
        assertTrue(menu.clickMenuButton(player, 9));
        assertEquals(SingularityCore.Mode.STOPPING, controller.reactor().mode());
        // The result of button 7 is not checked. The cartridge is moved in before button 10, which
        // switches the core to COOLING.
        menu.clickMenuButton(player, 7);
        player.getInventory().setItem(0, new ItemStack(StabilizerBlocks.SUPPRESSION_CARTRIDGE));
        menu.quickMoveStack(player, 28);
        assertTrue(menu.clickMenuButton(player, 10));
        assertEquals(SingularityCore.Mode.COOLING, controller.reactor().mode());

        // The safety settings come from the game folder's config, capped: a radius of 100 reads back as 32.
        Path config = FabricLoader.getInstance().getConfigDir().resolve("quantum-energy-stabilizer.json");
        Files.writeString(config, "{\"radius\": 100, \"blocksPerTick\": 100}");
        StabilizerSafety.load();
        // The radius of 100 reads back capped at 32, while blocksPerTick keeps its 100.
        assertEquals(new StabilizerSafety.Settings(true, 32, 100), StabilizerSafety.settings);
        // The file is reset and reloaded so that these settings do not stay loaded for other
        // tests.
        Files.writeString(config, "{}");
        StabilizerSafety.load();
    }

    /** The blast (radius 32 about the structure's centre) stays within this class's area, far from the others. */
    @Test
    void aRunningStabilizerWithABrokenShellCollapsesAndClearsBlocksOverTheFollowingTicks() {
        BlockPos root = origin().offset(32, 1, 300);
        StabilizerControllerBlockEntity controller = ignite(root);
        circulate(controller, 240);
        // Index 2*49 + 3 = 101. With the same 7-wide indexing as port, this is the x 0, z 0 cell
        // of the third 49-cell layer.
        BlockPos glass = StabilizerStructure.position(root, controller.facing(), StabilizerLayout.CELLS.get(2 * 49 + 3));
        player.gameMode.destroyBlock(glass);
        // The chunks around the player are loaded, as the host keeps them.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) level.getChunk((root.getX() >> 4) + x, (root.getZ() >> 4) + z);
        // Waits in steps of 10 ticks, up to 1000 ticks in all, and stops as soon as the core
        // reports COLLAPSED.
        for (int i = 0; i < 100 && controller.reactor().mode() != SingularityCore.Mode.COLLAPSED; i++) tick(10);
        assertEquals(SingularityCore.Mode.COLLAPSED, controller.reactor().mode());
        tick(2);
        // Two ticks after the collapse the root still stands, because clearing is spread over the
        // following ticks. After 600 more ticks it has become air.
        assertFalse(level.getBlockState(root).isAir());
        tick(600);
        assertTrue(level.getBlockState(root).isAir());
    }
}
