/*
 * Tests for multiblock blueprints and the shared structural parts. One test covers how a blueprint
 * reports each cell. It then checks that the auto-builder fills missing cells from the player's
 * inventory, drops its build when that player leaves and finishes for a player who joins. Another
 * checks that a shared part records its controller as owner, hides once the pod is commissioned
 * and releases the other parts when broken. A last one checks that old part items are swapped for
 * the shared ones. requestBuild is how every build starts: it positions the player, opens the
 * hologram guide if needed and presses the build key.
 */
package pt.renrovel.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Launcher;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.assembly.AssemblyBlueprint;
import pt.renrovel.assembly.AssemblyBlueprint.Status;
import pt.renrovel.assembly.StructuralPartBlock;
import pt.renrovel.assembly.StructuralPartBlockEntity;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.block.QuantumCellBlock;
import pt.renrovel.client.AssemblyHologram;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fishing.FishingLayout;
import pt.renrovel.fishing.FishingMenu;
import pt.renrovel.nexus.NexusBlocks;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;

/** Blueprint status and the auto-builder; shared structural parts. */
class AssemblyJobTest extends ModTest {
    private String lastOverlay() {
        // Overlay messages are translatable, so the tests compare the translation key and not the
        // rendered text.
        return ((TranslatableContents) player.overlayMessages.getLast().getContents()).getKey();
    }

    /** The player stands in front of the controller aiming at it, opens its hologram guide and presses the build key. */
    private void requestBuild(BlockPos root) {
        // The player stands 2.5 blocks on the negative-z side of the root, facing yaw 0 (towards
        // +z), pitched 20 degrees down so the crosshair meets the controller.
        player.snapTo(root.getX() + 0.5, root.getY(), root.getZ() - 2.5, 0, 20);
        // The guide key is pressed only when no guide is showing this root's blueprint, so a guide
        // that is already open is left as it is.
        if (AssemblyHologram.blueprint() == null || !AssemblyHologram.blueprint().root().equals(root)) KeyMapping.click(11);
        KeyMapping.click(5);
        tick(1);
    }

    @Test
    void blueprintReportsCellsAndAutoBuilderPlacesTheMissingOnes() {
        BlockPos root = origin();
        level.setBlock(root.below(), Blocks.BEDROCK.defaultBlockState(), 3);
        place(RenroVel.QUANTUM_CELL.asItem(), root);
        List<AssemblyBlueprint.Cell> cells = AssemblyBlueprint.at(level, root).cells();
        place(RenroVel.CELL_CASING.asItem(), cells.get(1).pos());
        level.setBlock(cells.get(2).pos(), Blocks.DIRT.defaultBlockState(), 3);
        AssemblyBlueprint.Progress progress = AssemblyBlueprint.at(level, root).inspect(level);
        // The first four cells read placed, placed, wrong and missing. The casing at cell 1 is one
        // of the two placed, and the controller at the root is the other, because nothing else
        // stands in the layout yet.
        assertEquals(List.of(Status.PLACED, Status.PLACED, Status.WRONG, Status.MISSING),
                progress.cells().subList(0, 4).stream().map(AssemblyBlueprint.Checked::status).toList());
        assertEquals(2, progress.placed());
        assertEquals(16, progress.required());

        // Breaking the dirt turns cell 2 from wrong into missing, so the builder may fill it.
        player.gameMode.destroyBlock(cells.get(2).pos());
        // Ten casings and four capacitors make 14 parts, exactly the 16 required less the 2
        // placed; the final check finds both stacks used up.
        player.getInventory().setItem(9, new ItemStack(StructuralParts.CASING, 10));
        player.getInventory().setItem(10, new ItemStack(RenroVel.CELL_CAPACITOR, 4));
        requestBuild(root);
        assertEquals("gui.renrovel.autobuilder.started", lastOverlay());
        tick(1);
        // One tick after the start the builder has placed six more, for 8 in all.
        assertEquals(2 + 6, AssemblyBlueprint.at(level, root).inspect(level).placed());
        // A player who leaves has the build dropped as it leaves (never stopped later) and nothing
        // more placed; one who joins with the rest builds it.
        ServerPlayer left = player;
        // Taking the player off the player list is how leaving is simulated here.
        server.getPlayerList().remove(left);
        tick(2);
        // Two more ticks place nothing, and the last overlay is still the started message: no stop
        // message follows the departure.
        assertEquals(2 + 6, AssemblyBlueprint.at(level, root).inspect(level).placed());
        assertEquals("gui.renrovel.autobuilder.started", lastOverlay());
        player = Launcher.addPlayer(level);
        // The new player gets the same remaining stacks from the departed player's slots 9 and 10.
        player.getInventory().setItem(9, left.getInventory().getItem(9));
        player.getInventory().setItem(10, left.getInventory().getItem(10));
        tick(1); // the client's new level closes the guide
        requestBuild(root);
        tick(2);
        // Two ticks are enough for the remaining 8 parts, and the done message follows.
        assertEquals("gui.renrovel.autobuilder.done", lastOverlay());
        assertTrue(AssemblyBlueprint.at(level, root).inspect(level).complete());
        assertTrue(player.getInventory().getItem(9).isEmpty() && player.getInventory().getItem(10).isEmpty());
        tick(10);
        // Ten more ticks let the controller mark its own block state FORMED.
        assertTrue(level.getBlockState(root).getValue(QuantumCellBlock.FORMED));
    }

    @Test
    void sharedPartIsClaimedHiddenAndOpensItsOwnersMenu() {
        BlockPos root = origin().offset(8, 0, 4); // the whole tower inside the chunk the controller loads
        // In creative mode the build request completes the tower within the 40 ticks below, with
        // nothing placed in the inventory.
        player.setGameMode(GameType.CREATIVE);
        place(FishingBlocks.ROOT.asItem(), root);
        requestBuild(root);
        tick(40);
        Direction facing = AssemblyBlueprint.at(level, root).facing();
        // The casing's world position comes from mapping the layout cell (0, 0, 1) through the
        // root and facing; its block entity must name the root as owner.
        BlockPos casing = FishingLayout.position(root, facing, new FishingLayout.Cell(0, 0, 1, FishingLayout.Kind.CASING));
        StructuralPartBlockEntity part = assertInstanceOf(StructuralPartBlockEntity.class, level.getBlockEntity(casing));
        assertEquals(root, part.owner());

        // A creative cell in front powers the pod; commissioning it hides the parts.
        place(RenroVel.CREATIVE_CELL.asItem(), root.relative(facing));
        tick(1);
        // Using the part with an empty hand opens the owner's fishing menu, not a menu of the part
        // itself.
        use(ItemStack.EMPTY, casing, Direction.UP);
        FishingMenu menu = assertInstanceOf(FishingMenu.class, player.containerMenu);
        // Button 0 is the commissioning button; two ticks later the part's FORMED property hides
        // it.
        assertTrue(menu.clickMenuButton(player, 0));
        tick(2);
        assertTrue(level.getBlockState(casing).getValue(StructuralPartBlock.FORMED));

        // Broken with a pickaxe the part drops its item, and the tower releases its other parts.
        player.setGameMode(GameType.SURVIVAL);
        ItemStack pickaxe = new ItemStack(QuantumTools.PICKAXE);
        ToolCharge.energy(pickaxe, 1000);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        player.gameMode.destroyBlock(casing);
        // Exactly one item entity lies within a block of the casing, and it is the shared casing
        // item.
        assertEquals(List.of(StructuralParts.CASING.asItem()), level.getEntitiesOfClass(ItemEntity.class, new AABB(casing).inflate(1))
                .stream().map(item -> item.getItem().getItem()).toList());
        tick(2);
        BlockPos frame = FishingLayout.position(root, facing, new FishingLayout.Cell(2, 0, 0, FishingLayout.Kind.FRAME));
        // Two ticks after the break, the frame at layout cell (2, 0, 0) no longer has an owner.
        assertNull(((StructuralPartBlockEntity) level.getBlockEntity(frame)).owner());
    }

    @Test
    void legacyPartItemsBecomeTheSharedOnes() {
        player.getInventory().setItem(9, new ItemStack(NexusBlocks.PORT, 5));
        // Within 20 ticks the legacy port stack in slot 9 becomes the shared port item, and its
        // count of 5 stays the same.
        tick(20);
        assertEquals(StructuralParts.PORT.asItem(), player.getInventory().getItem(9).getItem());
        assertEquals(5, player.getInventory().getItem(9).getCount());
    }
}
