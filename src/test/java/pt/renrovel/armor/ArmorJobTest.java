/*
 * Tests for the exo armour: the console writes modules into a held piece, and the worn suit runs
 * those modules every 20 ticks and charges a held tool. The tests also cover the visor and console
 * keys, and a power link that, bound to a cell, charges both the worn armour and the held tool.
 * Each test drives the shared player and level from ModTest through ticks. The shiftIn helper is
 * the one path by which items enter an open console. The first test needs its steps in order:
 * modules are written before the chest is worn, and energy is set before ticking.
 */
package pt.renrovel.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;

/** The exo armour console, its modules and systems, the visor key and the power link. */
class ArmorJobTest extends ModTest {
    /** Shift-clicks the stack from the first main-inventory slot (menu slot 3) into the console. */
    private void shiftIn(ArmorMenu menu, ItemStack stack) {
        player.getInventory().setItem(9, stack);
        // QUICK_MOVE with button 0 is the shift-click, so the console itself chooses which of its
        // slots takes the stack.
        menu.clicked(3, 0, ContainerInput.QUICK_MOVE, player);
    }

    @Test
    void consoleWritesModulesAndWornSuitRunsThem() {
        ItemStack chest = new ItemStack(QuantumArmor.CHEST);
        // Using the chest piece while sneaking, rather than wearing it, opens the console with
        // that held piece selected.
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, chest);
        player.gameMode.useItem(player, level, chest, InteractionHand.MAIN_HAND);
        ArmorMenu menu = assertInstanceOf(ArmorMenu.class, player.containerMenu);
        assertEquals(ArmorKind.CHEST.ordinal(), menu.selected());
        shiftIn(menu, new ItemStack(QuantumArmor.module(ArmorModule.SHIELD, 2)));
        shiftIn(menu, new ItemStack(QuantumArmor.module(ArmorModule.INDUCTION, 1)));
        // Modules fill the piece's slots in the order they arrive: the shield goes to index 0 and
        // induction to index 1.
        assertEquals(QuantumArmor.module(ArmorModule.SHIELD, 2), ArmorData.modules(chest, level).get(0).getItem());
        assertEquals(QuantumArmor.module(ArmorModule.INDUCTION, 1), ArmorData.modules(chest, level).get(1).getItem());
        // Once the held piece is swapped for another, the open console writes no modules to it.
        ItemStack other = new ItemStack(QuantumArmor.CHEST);
        player.setItemInHand(InteractionHand.MAIN_HAND, other);
        shiftIn(menu, new ItemStack(QuantumArmor.module(ArmorModule.FIRE, 1)));
        // The fire module shifted in above must not appear in any slot of the new piece.
        assertTrue(ArmorData.modules(other, level).stream().allMatch(ItemStack::isEmpty));
        player.closeContainer();
        player.setShiftKeyDown(false);

        player.setItemSlot(EquipmentSlot.CHEST, chest);
        ItemStack pickaxe = new ItemStack(QuantumTools.PICKAXE);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        // The pickaxe starts with no charge so the induction transfer shows up exactly; the
        // chest's 100_000 covers every cost below.
        ArmorData.energy(chest, 100_000);
        tick(20);
        // Shield level 2: +8 max absorption, 2 points restored for 5120; induction moves 1024 (+103 fee).
        assertEquals(8.0, player.getAttribute(Attributes.MAX_ABSORPTION).getValue());
        assertEquals(2.0f, player.getAbsorptionAmount());
        assertEquals(1024, ToolCharge.energy(pickaxe));
        // The expected charge subtracts each cost of the 20-tick pass as its own term, so a change
        // to any one price changes one term.
        assertEquals(100_000 - 1024 - 5120 - 128 - 1024 - 103, ArmorData.energy(chest));
        // Each running module sets the bit at its own ordinal, so only the shield and induction
        // bits may be set here.
        assertEquals(1 << ArmorModule.SHIELD.ordinal() | 1 << ArmorModule.INDUCTION.ordinal(), ArmorData.active(chest));
        // The second run renews the shield effect; the 2 points carry over and 2 more are restored.
        tick(20);
        assertEquals(4.0f, player.getAbsorptionAmount());
        // Taken off into the bag, the piece's own inventory tick clears its active bits.
        player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
        player.getInventory().setItem(9, chest);
        tick(1);
        assertEquals(0, ArmorData.active(chest));
    }

    @Test
    void visorAndConsoleKeysSendTheirPayloads() {
        ItemStack helmet = new ItemStack(QuantumArmor.HELMET);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // After this key click the visor flag reads false; after the next one the console opens
        // with the helmet, the only piece worn, selected.
        KeyMapping.click(25);
        tick(1);
        assertFalse(ArmorData.visor(helmet));
        KeyMapping.click(14);
        tick(1);
        ArmorMenu menu = assertInstanceOf(ArmorMenu.class, player.containerMenu);
        assertEquals(ArmorKind.HELMET.ordinal(), menu.selected());
    }

    @Test
    void powerLinkBoundToCellChargesWornArmourAndHeldTool() {
        BlockPos cell = origin();
        // The bedrock gives the cell a solid block to be placed on.
        level.setBlock(cell.below(), Blocks.BEDROCK.defaultBlockState(), 3);
        place(RenroVel.CREATIVE_CELL.asItem(), cell);
        ItemStack link = new ItemStack(ExoPowerLink.ITEM);
        player.setShiftKeyDown(true);
        // A sneaking use on the cell binds the link to it; a non-null binding proves the bind.
        use(link, cell, Direction.UP);
        assertNotNull(ExoPowerLink.binding(link));
        player.setShiftKeyDown(false);

        ItemStack boots = new ItemStack(QuantumArmor.BOOTS);
        player.setItemSlot(EquipmentSlot.FEET, boots);
        // The action payload with value 0 opens the console on the server for the worn boots, as
        // the menu check below shows.
        ClientPlayNetworking.send(new ArmorActionPayload(0));
        ArmorMenu menu = assertInstanceOf(ArmorMenu.class, player.containerMenu);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        shiftIn(menu, link);
        // The link now sits in the console's equipped slot, and it is read back through the player
        // rather than through the menu.
        assertTrue(ExoPowerLink.equipped(player).is(ExoPowerLink.ITEM));
        player.closeContainer();

        ItemStack pickaxe = new ItemStack(QuantumTools.PICKAXE);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        // The 512 a tick goes first to a slot that turns with the game time: six ticks reach each slot.
        tick(6);
        assertTrue(ArmorData.energy(boots) > 0);
        assertTrue(ToolCharge.energy(pickaxe) > 0);
        // The CHARGING state is reported only once the bound link has delivered energy.
        assertEquals(ExoPowerLink.State.CHARGING, ExoPowerLink.state(player));
    }
}
