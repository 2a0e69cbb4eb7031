/*
 * Exercises autocrafting end to end through a simulated player: build a small network, encode
 * patterns in the crafting terminal, install or archive them in an assembler, nexus or library,
 * request crafts, tick the world and count the results in storage. Every helper reads the fields
 * `o` and `storage` that `network` sets, so each test calls `network` before anything else.
 * Terminal and library actions go out as client payloads stamped with the menu's current revision,
 * just as the screens send them.
 */
package pt.renrovel.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.library.LibraryActionPayload;
import pt.renrovel.library.LibraryBlockEntity;
import pt.renrovel.library.LibraryBlocks;
import pt.renrovel.library.LibraryLayout;
import pt.renrovel.library.LibraryMenu;
import pt.renrovel.network.TerminalSearchPayload;
import pt.renrovel.nexus.NexusBlockEntity;
import pt.renrovel.nexus.NexusBlocks;
import pt.renrovel.nexus.NexusLayout;

class AutocraftingJobTest extends ModTest {
    private QuantumStorageBlockEntity storage;
    /**
     * Origin of the current test's network; each area is shifted 24 blocks along Z, so area 3
     * starts at z+72 and tests never share blocks.
     */
    private BlockPos o;

    /** Places the item's block at pos, as against a neighbouring block. */
    @SuppressWarnings("unchecked")
    private <T> T put(Item item, BlockPos pos) {
        use(new ItemStack(item), pos, Direction.UP);
        // T is inferred from the caller's assignment, so a block entity of another type fails
        // there with a ClassCastException.
        return (T) level.getBlockEntity(pos);
    }

    /** A creative cell feeding a cable line east of the origin, with a controller, a storage and a terminal. */
    private void network(int area, int cables) {
        o = origin().offset(0, 0, area * 24);
        put(RenroVel.CREATIVE_CELL.asItem(), o);
        // With 5 cables the line runs from x+1 to x+5 at z+0; the controller, storage and terminal
        // sit on the next row at x+1..x+3, each touching a cable.
        for (int n = 1; n <= cables; n++) put(RenroVel.QUANTUM_CABLE.asItem(), o.offset(n, 0, 0));
        put(RenroVel.QUANTUM_CONTROLLER.asItem(), o.offset(1, 0, 1));
        storage = put(RenroVel.QUANTUM_STORAGE.asItem(), o.offset(2, 0, 1));
        put(RenroVel.QUANTUM_TERMINAL.asItem(), o.offset(3, 0, 1));
        // Keeps the player within a few blocks of the terminal and the machines the tests place
        // beside the line.
        player.setPos(o.getX() + 3.5, o.getY() + 1, o.getZ() + 3.5);
        tick(2);
    }

    private AbstractContainerMenu open(BlockPos pos) {
        // An empty-handed use opens the block's menu; whatever menu the player then has open is
        // returned.
        use(ItemStack.EMPTY, pos, Direction.UP);
        return player.containerMenu;
    }

    /** The terminal, then its crafting view (button 2). */
    private CraftingTerminalMenu craftingTerminal() {
        // The cast fails if button 2 did not swap in the crafting view.
        open(o.offset(3, 0, 1)).clickMenuButton(player, 2);
        return (CraftingTerminalMenu) player.containerMenu;
    }

    /** Shift-clicks the stack from the player's first main-inventory slot, menu slot at. */
    private void shiftIn(AbstractContainerMenu menu, int at, ItemStack stack) {
        // Slot 9 is the first main-inventory slot after the nine hotbar slots; a copy goes in so
        // the caller's stack is never changed.
        player.getInventory().setItem(9, stack.copy());
        menu.clicked(at, 0, ContainerInput.QUICK_MOVE, player);
    }

    /** Opens the machine, shows its own pattern slots (button 100, nexus 4) and shift-clicks the patterns in. */
    private void installIn(BlockPos machine, int firstInventorySlot, ItemStack... patterns) {
        AbstractContainerMenu menu = open(machine);
        // The pattern slots have to be shown first so the quick move lands in them rather than
        // elsewhere in the machine.
        menu.clickMenuButton(player, menu instanceof AssemblerMenu ? 100 : 4);
        for (ItemStack pattern : patterns) shiftIn(menu, firstInventorySlot, pattern);
    }

    /** As the crafting screen sends an action. */
    private void act(CraftingTerminalMenu menu, int action, int value) {
        // Actions 9 to 11 carry the browser's revision; every other action carries the menu's own
        // revision.
        ClientPlayNetworking.send(new CraftingActionPayload(menu.containerId, action >= 9 && action < 12 ? menu.browserRevision() : menu.revision(), action, value));
    }

    /** Draws the grid ('a' is the first item, 'b' the second, '.' empty) and encodes a blank; returns the pattern taken out. */
    private ItemStack encode(CraftingTerminalMenu menu, String grid, Item... items) {
        // Clearing first keeps ghost items from the previous encode out of this grid.
        act(menu, CraftingTerminalMenu.CLEAR, 0);
        for (int cell = 0; cell < 9; cell++) {
            if (grid.charAt(cell) == '.') continue;
            // The letter picks the item by offset: 'b' - 'a' = 1 selects items[1]. The grid must
            // be exactly nine characters.
            menu.setCarried(new ItemStack(items[grid.charAt(cell) - 'a']));
            act(menu, CraftingTerminalMenu.GHOST, cell);
        }
        // The cursor is emptied so the last ghost item is not left on it when encoding runs.
        menu.setCarried(ItemStack.EMPTY);
        act(menu, CraftingTerminalMenu.ENCODE, 0);
        // Copied before the output slot is emptied, so the next encode starts with a free output.
        ItemStack pattern = menu.getSlot(CraftingTerminalMenu.ENCODED_OUTPUT).getItem().copy();
        menu.getSlot(CraftingTerminalMenu.ENCODED_OUTPUT).set(ItemStack.EMPTY);
        return pattern;
    }

    /** Selects the n-th network pattern in the crafting terminal and requests that many. */
    private void request(int pattern, int count) {
        // A fresh terminal is opened for each request and closed afterwards, so the next call
        // starts clean.
        CraftingTerminalMenu menu = craftingTerminal();
        act(menu, CraftingTerminalMenu.SELECT, pattern);
        act(menu, CraftingTerminalMenu.REQUEST, count);
        player.closeContainer();
    }

    /** Builds a 15x7x4 nexus whose first port sits east of the cable line end. */
    private NexusBlockEntity nexus() {
        // Every layout cell except air and the controller kind is placed relative to the root's
        // position and facing.
        NexusBlockEntity root = put(NexusBlocks.ROOT.asItem(), o.offset(13, -1, -2));
        for (NexusLayout.Cell cell : NexusLayout.CELLS)
            if (cell.kind() != NexusLayout.Kind.AIR && cell.kind() != NexusLayout.Kind.CONTROLLER)
                put(NexusBlocks.block(cell.kind()).asItem(), NexusLayout.position(root.getBlockPos(), root.facing(), cell));
        return root;
    }

    /** Builds a 5x5x5 library whose first port sits east of the cable line end. */
    private LibraryBlockEntity library() {
        LibraryBlockEntity root = put(LibraryBlocks.ROOT.asItem(), o.offset(8, -1, -2));
        for (LibraryLayout.Cell cell : LibraryLayout.CELLS)
            if (cell.kind() != LibraryLayout.Kind.AIR && cell.kind() != LibraryLayout.Kind.CONTROLLER)
                put(LibraryBlocks.block(cell.kind()).asItem(), LibraryLayout.position(root.getBlockPos(), root.facing(), cell));
        return root;
    }

    private void act(LibraryMenu menu, int action, int value) {
        ClientPlayNetworking.send(new LibraryActionPayload(menu.containerId, menu.revision(), action, value));
    }

    private int stock(Item item) {
        int n = 0;
        // Sums across all slots, so an item split over several stacks still counts in full.
        for (int slot = 0; slot < storage.getContainerSize(); slot++) if (storage.getItem(slot).is(item)) n += storage.getItem(slot).getCount();
        return n;
    }

    @Test
    void terminalEncodesBrowsesPlansAndCancels() {
        network(0, 5);
        AssemblerBlockEntity assembler = put(Autocrafting.BLOCK_ITEM, o.offset(4, 0, 1));
        storage.setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        CraftingTerminalMenu menu = craftingTerminal();
        // Two blanks go in; after one encode a single blank remains in slot 10.
        shiftIn(menu, 32, new ItemStack(Autocrafting.BLANK, 2));
        // Iron at cells 0, 2 and 4 forms the bucket shape.
        ItemStack bucket = encode(menu, "a.a.a....", Items.IRON_INGOT);
        assertEquals(Items.BUCKET, Autocrafting.pattern(bucket).result().getItem());
        assertEquals(1, menu.getSlot(10).getItem().getCount());

        act(menu, CraftingTerminalMenu.TOGGLE_BROWSER, 0);
        assertTrue(menu.browserOpen() && menu.value(19) >= 4, "the browser lists the recipes");
        // Two presses step the filter to crushing, the second filter.
        for (int n = 0; n < 2; n++) act(menu, CraftingTerminalMenu.CATALOG_FILTER, 0);
        assertTrue(menu.value(19) > 0 && menu.getSlot(CraftingTerminalMenu.BROWSER_FIRST).getItem().is(RenroVel.IRON_DUST), "filter 2 lists crushing");

        installIn(o.offset(4, 0, 1), 14, bucket);
        menu = craftingTerminal();
        act(menu, CraftingTerminalMenu.QUANTITY, 2);
        // For two buckets the plan reads 6 here (3 ingots each times 2) against the 5 stored
        // ingots read next.
        assertEquals(6, menu.value(20));
        assertEquals(5, menu.value(21));
        assertEquals(2, menu.value(61), "two operations planned");
        act(menu, CraftingTerminalMenu.REQUEST, 2);
        assertEquals(1, assembler.jobs().size());
        assertEquals(1, menu.value(43));
        act(menu, CraftingTerminalMenu.CANCEL, 0);
        assertEquals(0, assembler.jobs().size());
    }

    @Test
    void assemblerCraftsFromStockAndRunsSubCraftsFirst() {
        network(1, 5);
        AssemblerBlockEntity assembler = put(Autocrafting.BLOCK_ITEM, o.offset(4, 0, 1));
        storage.setItem(0, new ItemStack(Items.IRON_INGOT, 10));
        storage.setItem(1, new ItemStack(Items.REDSTONE, 1));
        storage.setItem(2, new ItemStack(Items.PAPER, 8));
        CraftingTerminalMenu menu = craftingTerminal();
        // Three blanks, one per pattern; the map is requested by index 2 because it is installed
        // third.
        shiftIn(menu, 32, new ItemStack(Autocrafting.BLANK, 3));
        ItemStack bucket = encode(menu, "a.a.a....", Items.IRON_INGOT);
        // Iron at cells 1, 3, 5 and 7 with redstone in the centre: the compass.
        ItemStack compass = encode(menu, ".a.aba.a.", Items.IRON_INGOT, Items.REDSTONE);
        ItemStack map = encode(menu, "aaaabaaaa", Items.PAPER, Items.COMPASS);
        installIn(o.offset(4, 0, 1), 14, bucket, compass, map);

        request(0, 2);
        tick(200);
        assertEquals(2, stock(Items.BUCKET));
        // Two buckets take 6 of the 10 ingots, leaving 4.
        assertEquals(4, stock(Items.IRON_INGOT));

        request(2, 1);
        tick(300);
        assertEquals(1, stock(Items.MAP));
        // The map needs a compass, which is sub-crafted from the last 4 ingots and the redstone,
        // then joined with all 8 paper, so nothing of them is left.
        assertEquals(0, stock(Items.COMPASS) + stock(Items.PAPER) + stock(Items.IRON_INGOT) + stock(Items.REDSTONE));
    }

    @Test
    void nexusCommissionsThenCraftsAndSmeltsOnlyWithItsModule() {
        network(2, 5);
        NexusBlockEntity nexus = nexus();
        tick(2);
        AbstractContainerMenu menu = open(nexus.getBlockPos());
        // Button 0 starts commissioning; the nexus reports formed after the 260 ticks that follow.
        assertTrue(menu.clickMenuButton(player, 0));
        tick(260);
        assertTrue(nexus.formed());
        storage.setItem(0, new ItemStack(Items.IRON_INGOT, 3));
        storage.setItem(1, new ItemStack(Items.RAW_IRON, 2));
        CraftingTerminalMenu terminal = craftingTerminal();
        shiftIn(terminal, 32, new ItemStack(Autocrafting.BLANK, 2));
        ItemStack bucket = encode(terminal, "a.a.a....", Items.IRON_INGOT);
        // A lone item in the centre cell is encoded as a smelting pattern instead of a crafting
        // one.
        ItemStack smelt = encode(terminal, "....a....", Items.RAW_IRON);
        assertEquals("smelting", Autocrafting.pattern(smelt).kind());
        installIn(nexus.getBlockPos(), 26, bucket, smelt);
        request(1, 2);
        assertTrue(nexus.jobs().isEmpty(), "no smelting without its module");
        // The same menu slot 26 that took the patterns takes the module when the pattern view is
        // not switched on.
        shiftIn(open(nexus.getBlockPos()), 26, new ItemStack(NexusBlocks.SMELTING_MODULE));
        request(0, 1);
        request(1, 2);
        tick(300);
        assertEquals(1, stock(Items.BUCKET));
        // The bucket uses all 3 ingots, and smelting the 2 raw iron brings the count back to 2.
        assertEquals(2, stock(Items.IRON_INGOT));
        assertEquals(0, stock(Items.RAW_IRON));
    }

    @Test
    void libraryCommissionsArchivesAndSuppliesPatterns() {
        network(3, 5);
        AssemblerBlockEntity assembler = put(Autocrafting.BLOCK_ITEM, o.offset(4, 0, 1));
        LibraryBlockEntity library = library();
        storage.setItem(0, new ItemStack(Items.IRON_INGOT, 6));
        storage.setItem(1, new ItemStack(Items.BONE, 1));
        CraftingTerminalMenu terminal = craftingTerminal();
        shiftIn(terminal, 32, new ItemStack(Autocrafting.BLANK, 2));
        ItemStack bucket = encode(terminal, "a.a.a....", Items.IRON_INGOT);
        ItemStack boneMeal = encode(terminal, "a........", Items.BONE);
        // A few ticks pass before the library's menu is opened.
        tick(4);
        LibraryMenu menu = (LibraryMenu) open(library.getBlockPos());
        act(menu, LibraryMenu.ASSEMBLE, 0);
        tick(250);
        assertTrue(library.online());

        shiftIn(menu, 0, bucket);
        // Both patterns are shift-clicked from the inventory into the library's archive.
        shiftIn(menu, 0, boneMeal);
        assertEquals(2, library.archive().size());
        ClientPlayNetworking.send(new TerminalSearchPayload(menu.containerId, "bone", List.of()));
        // The search for "bone" leaves one match, read from value 4.
        assertEquals(1, menu.integer(4));
        // Withdrawing entry 0 puts the bone meal pattern on the cursor and removes it from the
        // archive.
        act(menu, LibraryMenu.WITHDRAW, 0);
        assertEquals(Items.BONE_MEAL, Autocrafting.pattern(menu.getCarried()).result().getItem());
        assertEquals(1, library.archive().size());
        player.closeContainer();

        // The bucket pattern stays in the library, never installed in the assembler, yet
        // requesting it still gives the assembler a job; 6 ingots make both buckets.
        request(0, 2);
        assertEquals(1, assembler.jobs().size());
        tick(200);
        assertEquals(2, stock(Items.BUCKET));
    }
}
