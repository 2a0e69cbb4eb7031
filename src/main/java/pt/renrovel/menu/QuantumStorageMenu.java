/*
 * Container menu for a quantum storage block: 54 storage slots act as a paged window onto a larger
 * backing inventory, followed by the player inventory and up to three upgrade module slots. It
 * syncs 24 block values plus six page values, with wide numbers split into 16-bit halves. At tier
 * 3 the menu switches to grouped mode, where the storage slots become fake previews of grouped
 * stock built through TerminalNetwork. Clicks on those previews are blocked, so
 * handleGroupedAction does the inserting and withdrawing, and it drops any request whose view
 * revision is stale. On the server, previews are rebuilt after page changes and moves, and by
 * broadcastChanges once at least 20 game ticks have passed since the last scan.
 */
package pt.renrovel.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.machine.StorageUpgrade;
import pt.renrovel.network.TerminalNetwork;

public final class QuantumStorageMenu extends AbstractContainerMenu {
    /**
     * Slot indices run 0-53 for storage, 54-89 for the player inventory (27 main slots, then 9
     * hotbar slots) and 90-92 for modules; quickMoveStack depends on this order.
     */
    public static final int STORAGE_SIZE = 54, STORAGE_X = 8, STORAGE_Y = 24, INVENTORY_X = 8, INVENTORY_Y = 150;
    private final Container backing, view, modules;
    private final ContainerData data;
    /**
     * Pairs of values (low half, high half): indices 0-1 hold the page, 2-3 the page count and 4-5
     * the view revision.
     */
    private final SimpleContainerData pageData = new SimpleContainerData(6);
    private final SimpleContainer previews = new SimpleContainer(STORAGE_SIZE);
    private final Inventory inventory;
    /**
     * Groups shown on the current grouped page; only refreshGrouped replaces this list, and it
     * does so only on the server.
     */
    private List<TerminalNetwork.Group> visible = List.of();
    /**
     * Game time of the last grouped refresh, which broadcastChanges uses to throttle rescans.
     */
    private long lastScan = Long.MIN_VALUE;

    /**
     * Client-side constructor; because the placeholder is not a block entity, the view is the
     * container itself and module pickup rules come from data slot 18.
     */
    public QuantumStorageMenu(int id, Inventory inv) {this(id, inv, new SimpleContainer(STORAGE_SIZE), new SimpleContainerData(24));}

    public QuantumStorageMenu(int id, Inventory inv, Container container, ContainerData data) {
        super(RenroVel.QUANTUM_STORAGE_MENU, id);
        backing = container;
        this.data = data;
        inventory = inv;

        checkContainerDataCount(data, 24);
        // Without a block entity, a three-slot placeholder stands in for the module inventory.
        modules = container instanceof QuantumStorageBlockEntity root ? root.modules() : new SimpleContainer(3);
        // Window onto the current page of the backing storage; in grouped mode it shows the preview stacks instead
        view = container instanceof QuantumStorageBlockEntity ? new Container() {
            // Maps a visible slot to a backing index, e.g. page 2, slot 5 gives 2*54+5 = 113.
            private int real(int i) {return page() * STORAGE_SIZE + i;}
            @Override public int getContainerSize() {return STORAGE_SIZE;}
            @Override public boolean isEmpty() {for (int i = 0; i < STORAGE_SIZE; i++) if (!getItem(i).isEmpty()) return false; return true;}
            @Override public ItemStack getItem(int i) {
                // Indices past the backing size read as empty and ignore writes, so a partly
                // filled last page is handled.
                return grouped() ? previews.getItem(i) : real(i) < backing.getContainerSize() ? backing.getItem(real(i)) : ItemStack.EMPTY;
            }
            @Override public ItemStack removeItem(int i, int count) {return real(i) < backing.getContainerSize() ? backing.removeItem(real(i), count) : ItemStack.EMPTY;}
            @Override public ItemStack removeItemNoUpdate(int i) {return real(i) < backing.getContainerSize() ? backing.removeItemNoUpdate(real(i)) : ItemStack.EMPTY;}
            @Override public void setItem(int i, ItemStack s) {if (real(i) < backing.getContainerSize()) backing.setItem(real(i), s);}
            @Override public void setChanged() {backing.setChanged();}
            @Override public boolean stillValid(Player p) {return backing.stillValid(p);}
            @Override public boolean canPlaceItem(int i, ItemStack s) {return real(i) < backing.getContainerSize() && backing.canPlaceItem(real(i), s);}
            @Override public void clearContent() {throw new UnsupportedOperationException("Viewport is not an independent inventory");}
        } : container;

        for (int i = 0; i < STORAGE_SIZE; ++i) {
            int slot = i;
            // Nine columns of 18 pixels each, so slot 10 sits at x = 8+18 = 26, y = 24+18 = 42.
            addSlot(new Slot(view, i, STORAGE_X + i % 9 * 18, STORAGE_Y + i / 9 * 18) {
                @Override public boolean mayPlace(ItemStack s) {
                    // Real placement is refused in grouped mode, on slots beyond the storage size
                    // and while the storage is offline.
                    return !grouped() && isActive() && isOnline() && QuantumStorageBlockEntity.acceptsItem(s) && view.canPlaceItem(slot, s);
                }

                @Override public boolean mayPickup(Player p) {return !grouped() && isActive() && isOnline();}
                // Preview slots are fake, so their stacks stand for grouped stock and are not real
                // items.
                @Override public boolean isFake() {return grouped();}
                // For example, with 100 total slots, page 1 slot 46 maps to index 100 and is
                // hidden.
                @Override public boolean isActive() {return grouped() || page() * STORAGE_SIZE + slot < totalSlots();}
            });
        }
        addStandardInventorySlots(inv, INVENTORY_X, INVENTORY_Y);
        for (int i = 0; i < 3; ++i) {
            int module = i;
            addSlot(new Slot(modules, i, 190, 42 + i * 28) {
                // The tier unlocks module slots in order: tier 2 enables slots 0 and 1.
                @Override public boolean isActive() {return module < tier();}
                @Override public boolean mayPlace(ItemStack s) {
                    StorageUpgrade upgrade = StorageUpgrade.fromStack(s);

                    // INFINITY fits only at tier 3, and non-upgrade items are rejected.
                    if (!isActive() || upgrade == StorageUpgrade.NONE || upgrade == StorageUpgrade.INFINITY && tier() != 3) return false;
                    // Each upgrade type may be installed only once
                    for (int j = 0; j < tier(); ++j) if (j != module && StorageUpgrade.fromStack(modules.getItem(j)) == upgrade) return false;
                    return modules.canPlaceItem(module, s);
                }

                // On the client, removal permission comes from bit n of data slot 18 for module n.
                @Override public boolean mayPickup(Player p) {return backing instanceof QuantumStorageBlockEntity root ? root.canRemoveModule(module) : (data.get(18) & (1 << module)) != 0;}
                // Each module slot holds a single upgrade item.
                @Override public int getMaxStackSize() {return 1;}
                @Override public int getMaxStackSize(ItemStack s) {return 1;}
            });
        }
        // Data values are registered first, so the six page values follow the 24 block values in
        // sync order.
        addDataSlots(data);
        addDataSlots(pageData);
        // Builds the first grouped previews; this returns early on the client.
        refreshGrouped();
    }

    // Data slots carry 16 bits each, so larger values are split into low and high halves
    private int unsigned(int lo, int hi) {return (data.get(lo) & 0xFFFF) | ((data.get(hi) & 0xFFFF) << 16);}
    public int storedEnergy() {return Math.clamp(unsigned(0, 3), 0, 4_194_304);}
    public int capacity() {return Math.clamp(unsigned(4, 5), 16_000, 4_194_304);}
    public boolean isOnline() {return data.get(1) != 0;}
    public int occupiedSlots() {return Math.clamp(data.get(2), 0, totalSlots());}
    public int tier() {return Math.clamp(data.get(6), 1, 3);}
    public int totalSlots() {return Math.clamp(data.get(7), STORAGE_SIZE, 1368);}
    public int maintenance() {return Math.clamp(data.get(8), 1, 8);}
    public int inputLimit() {return Math.clamp(data.get(9) & 0xFFFF, 256, 65_536);}
    public int temperature() {return Math.clamp(data.get(11), 200, 800);}
    /**
     * Water counts as present only at exactly 1,000.
     */
    public boolean hasWater() {return data.get(12) == 1_000;}
    public boolean externalCooling() {return data.get(19) != 0;}
    public int cold() {return Math.clamp(data.get(20), 0, 4_000);}
    public int hot() {return Math.clamp(data.get(21), 0, 4_000);}
    public int coolingStatus() {return Math.clamp(data.get(22), 0, 5);}
    public int coolingFlow() {return Math.max(0, data.get(23));}
    public boolean overheated() {return data.get(13) != 0;}
    public int structureStatus() {return Math.clamp(data.get(14), 1, 5);}
    public int missingCasings() {return Math.clamp(data.get(15), 0, 16);}
    public int missingBanks() {return Math.clamp(data.get(16), 0, 6);}
    public int missingCoolers() {return Math.clamp(data.get(17), 0, 2);}
    private int pageValue(int i) {return (pageData.get(i) & 0xFFFF) | ((pageData.get(i + 1) & 0xFFFF) << 16);}
    /**
     * Splits a value across two slots, e.g. 70,000 becomes low 4,464 and high 1.
     */
    private void pageValue(int i, int value) {pageData.set(i, value & 0xFFFF); pageData.set(i + 1, value >>> 16);}
    public boolean grouped() {return tier() == 3;}
    public boolean unlimited() {return (data.get(10) & StorageUpgrade.INFINITY.mask()) != 0 && grouped();}
    public int viewRevision() {return pageValue(4);}
    public int page() {return Math.clamp(pageValue(0), 0, pageCount() - 1);}
    /**
     * Grouped mode uses the page count computed on the server; otherwise the count is a ceiling
     * division, so 100 slots make 2 pages.
     */
    public int pageCount() {return grouped() ? Math.max(1, pageValue(2)) : (totalSlots() + STORAGE_SIZE - 1) / STORAGE_SIZE;}
    public boolean references(Container c) {return backing == c;}
    @Override public boolean stillValid(Player p) {return backing.stillValid(p);}

    @Override
    public boolean clickMenuButton(Player p, int button) {
        // Button 2 toggles external cooling, but only for a tier-3 block and only from the menu's
        // own player.
        if (button == 2 && backing instanceof QuantumStorageBlockEntity root && root.tier() == 3
                && p == inventory.player && p.containerMenu == this && stillValid(p)) {
            root.externalCooling().setExternal(!root.externalCooling().external());
            broadcastChanges();
            return true;
        }
        // Buttons 0 and 1 page backward and forward; paging is refused while the cursor holds an
        // item.
        if (!(backing instanceof QuantumStorageBlockEntity) || p != inventory.player
                || p.containerMenu != this || !stillValid(p) || !getCarried().isEmpty()
                || button != 0 && button != 1) return false;
        int next = Math.clamp(page() + (button == 0 ? -1 : 1), 0, pageCount() - 1);
        // At the first or last page the clamp returns the current page, so nothing changes.
        if (next == page()) return false;
        pageValue(0, next);
        // The revision is bumped so that grouped actions aimed at the old page are rejected.
        bumpView();
        refreshGrouped();
        broadcastFullState();
        return true;
    }

    /**
     * Masking keeps the revision non-negative, so it wraps from Integer.MAX_VALUE to 0.
     */
    private void bumpView() {pageValue(4, (viewRevision() + 1) & Integer.MAX_VALUE);}

    private void refreshGrouped() {
        if (!(backing instanceof QuantumStorageBlockEntity root) || !grouped()
                || root.getLevel() == null || root.getLevel().isClientSide()) return;
        ArrayList<TerminalNetwork.Entry> entries = new ArrayList<>();
        TerminalNetwork.appendEntries(entries, root);
        List<TerminalNetwork.Group> groups = TerminalNetwork.groups(entries);
        // Ceiling division with a minimum of one page: 120 groups give 3 pages, 0 groups give 1.
        int pages = Math.max(1, (groups.size() + STORAGE_SIZE - 1) / STORAGE_SIZE);
        // If the stock shrank, the selected page is pulled back into range.
        int selected = Math.clamp(pageValue(0), 0, pages - 1);
        int start = selected * STORAGE_SIZE;
        List<TerminalNetwork.Group> next = List.copyOf(groups.subList(start,
                Math.min(start + STORAGE_SIZE, groups.size())));
        // Clients see a new revision whenever the page, the page count or the shown groups change.
        if (pageValue(0) != selected || pageCount() != pages || !visible.equals(next)) bumpView();
        visible = next;
        pageValue(0, selected); pageValue(2, pages);
        for (int i = 0; i < STORAGE_SIZE; ++i) previews.setItem(i, i < visible.size()
                ? StockPreview.of(visible.get(i)) : ItemStack.EMPTY);
        lastScan = root.getLevel().getGameTime();
    }

    @Override
    public void broadcastChanges() {
        // Throttles server rescans to once every 20 game ticks.
        if (grouped() && backing instanceof QuantumStorageBlockEntity root
                && root.getLevel() != null && root.getLevel().getGameTime() - lastScan >= 20L) {
            refreshGrouped();
        }
        // Writes the clamped page back so that the synced value stays in range.
        pageValue(0, page());
        super.broadcastChanges();
    }

    @Override
    public void clicked(int index, int button, ContainerInput input, Player player) {
        // In grouped mode, vanilla clicks on preview slots are swallowed; the client uses
        // handleGroupedAction instead.
        if (grouped() && index >= 0 && index < STORAGE_SIZE) return;
        super.clicked(index, button, input, player);
    }

    /**
     * Dragging and pick-all also skip the preview slots in grouped mode.
     */
    @Override public boolean canDragTo(Slot slot) {return (!grouped() || slot.index >= STORAGE_SIZE) && super.canDragTo(slot);}
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return (!grouped() || slot.index >= STORAGE_SIZE) && super.canTakeItemForPickAll(stack, slot);
    }

    /**
     * The action is 0-3: bit 0 chooses a whole stack or a single item when inserting, and action 2
     * or 3 sends withdrawn items to the player inventory.
     */
    public boolean handleGroupedAction(Player player, int revision, int index, int action) {
        if (!(backing instanceof QuantumStorageBlockEntity root) || !grouped() || !isOnline()
                || player != inventory.player || player.containerMenu != this || !stillValid(player)
                || index < 0 || index >= STORAGE_SIZE || action < 0 || action > 3) return false;
        boolean moved = false;
        // Actions from a stale view are ignored
        if (revision == viewRevision()) {
            List<QuantumStorageBlockEntity> racks = List.of(root);
            if (!getCarried().isEmpty()) {
                ItemStack carried = getCarried();
                // An even action inserts the whole carried stack, an odd one inserts a single
                // item.
                int count = (action & 1) == 0 ? carried.getCount() : 1;
                // For example, carrying 64 with 10 returned as remainder gives 54 accepted,
                // leaving 10 on the cursor.
                int accepted = count - TerminalNetwork.insert(racks, carried.copyWithCount(count)).getCount();
                if (accepted > 0) {
                    setCarried(carried.copyWithCount(carried.getCount() - accepted));
                    moved = true;
                }
            } else if (index < visible.size()) {
                TerminalNetwork.Group group = visible.get(index);
                ItemStack taken = TerminalNetwork.withdraw(racks, group,
                        StockPreview.withdrawAmount(this, group, action));
                if (!taken.isEmpty()) {
                    // The move searches the player inventory from its end, so the hotbar is filled
                    // first.
                    if (action >= 2) moveItemStackTo(taken, STORAGE_SIZE,
                            STORAGE_SIZE + 36, true);
                    else setCarried(taken);
                    moved = true;
                }
            }
        }
        if (moved) bumpView();
        // The previews are refreshed and synced even when nothing moved, so the client learns the
        // current revision.
        refreshGrouped();
        // Calls the superclass directly because the refresh has just been done, skipping the
        // throttled override.
        super.broadcastChanges();
        return moved;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(p)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), original = stack.copy();
        boolean moved;
        // Stacks from the player inventory go to upgrades or storage; anything else moves into the
        // player inventory, with the hotbar tried first.
        if (index >= STORAGE_SIZE && index < STORAGE_SIZE + 36) {
            if (StorageUpgrade.fromStack(stack) != StorageUpgrade.NONE) {
                // Upgrades may go only into the module slots the tier has enabled.
                moved = moveItemStackTo(stack, STORAGE_SIZE + 36, STORAGE_SIZE + 36 + tier(), false);
            } else if (isOnline() && QuantumStorageBlockEntity.acceptsItem(stack)) {
                if (backing instanceof QuantumStorageBlockEntity root) {
                    // With a block entity, insertion goes through TerminalNetwork across the whole
                    // storage, not only the visible page.
                    stack.setCount(TerminalNetwork.insert(List.of(root), stack).getCount());
                    moved = stack.getCount() != original.getCount();
                    if (moved) refreshGrouped();
                } else moved = moveItemStackTo(stack, 0, STORAGE_SIZE, false);
                // If storage took nothing, the stack is swapped between the main inventory and the
                // hotbar.
                if (!moved) moved = index < STORAGE_SIZE + 27 ? moveItemStackTo(stack, STORAGE_SIZE + 27, STORAGE_SIZE + 36, false)
                        : moveItemStackTo(stack, STORAGE_SIZE, STORAGE_SIZE + 27, false);
            } else moved = index < STORAGE_SIZE + 27 ? moveItemStackTo(stack, STORAGE_SIZE + 27, STORAGE_SIZE + 36, false)
                    : moveItemStackTo(stack, STORAGE_SIZE, STORAGE_SIZE + 27, false);
        } else moved = moveItemStackTo(stack, STORAGE_SIZE, STORAGE_SIZE + 36, true);
        // Returning an empty stack ends the shift-click loop when nothing was moved.
        if (!moved || stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(p, stack);
        return original;
    }
}
