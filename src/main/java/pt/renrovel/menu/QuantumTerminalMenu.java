/*
 * Shows a network's item or fluid stock in 54 read-only preview slots above the player's 36
 * inventory slots. refreshView is server-only: it scans the network through the terminal block
 * entity, filters by query and reported item ids, cuts out the selected page, fills the previews
 * and writes status, paging and totals into synced data slots. broadcastChanges reruns that scan
 * at most every 20 game ticks unless something forces it. Client requests come through setSearch,
 * clickMenuButton and handleAction, each gated by ownsOpenMenu. handleAction also needs the last
 * revision the client saw, and an optional portable session can veto clicks and decides validity.
 */
package pt.renrovel.menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumTerminalBlockEntity;
import pt.renrovel.crafting.CraftingTerminalMenu;
import pt.renrovel.fluid.FluidNetwork;
import pt.renrovel.network.TerminalNetwork;
import pt.renrovel.portable.PortableSession;
import pt.renrovel.portable.PortableTerminals;

/**
 * Slot indices are previews 0-53, main inventory 54-80 and hotbar 81-89, in constructor order.
 * Data slot 16 is the remote flag, 17 the portable mode, 18 the hand ordinal, 19 the fluid tab
 * flag and 20 the tank count. The rest hold energy, status and two-slot counters.
 */
public final class QuantumTerminalMenu extends AbstractContainerMenu {
    /**
     * The preview grid is 9 wide and 6 high, so preview i sits at column i % 9 and row i / 9, 18
     * pixels apart.
     */
    public static final int NETWORK_SIZE = 54, STORAGE_SIZE = NETWORK_SIZE, STORAGE_X = 8, STORAGE_Y = 24, INVENTORY_X = 8, INVENTORY_Y = 150;
    public static final int DATA_COUNT = 21, FLUID_TAB = 4;
    /**
     * These are action codes for handleAction and button codes for clickMenuButton, where
     * SHIFT_LEFT also opens crafting and the value 3 also opens portable configuration.
     */
    public static final int LEFT = 0, RIGHT = 1, SHIFT_LEFT = 2, SHIFT_RIGHT = 3;
    /**
     * 54 + 36 = 90 is one past the last player slot; the hotbar then starts at 81.
     */
    private static final int PLAYER_END = STORAGE_SIZE + 36;
    private static final int HOTBAR_START = PLAYER_END - 9;
    private final SimpleContainer previews = new SimpleContainer(NETWORK_SIZE);
    private final SimpleContainerData data = new SimpleContainerData(DATA_COUNT);
    private final PortableSession portable;
    private final boolean remote;
    private final Inventory inventory;
    private final QuantumTerminalBlockEntity terminal;
    /**
     * Entries currently on the page, indexed by preview slot in handleAction; refreshView empties
     * whichever list the current tab does not use.
     */
    private List<TerminalNetwork.Group> visible = List.of();
    private List<FluidNetwork.Entry> visibleFluids = List.of();
    /**
     * These are item registry ids the client reported for its search. An entry whose item, or
     * whose fluid's bucket item, is in this set passes the filter whatever the query text.
     */
    private Set<Integer> localizedIds = Set.of();
    private String query = "";
    private int selectedPage;
    /**
     * Bumped whenever the view or stock changes and mirrored into counter 8, so a client can echo
     * back which view it acted on.
     */
    private int revision;
    /**
     * Game time of the last server scan; MIN_VALUE means none yet, which forces the first
     * broadcastChanges to scan.
     */
    private long lastScan = Long.MIN_VALUE;

    public boolean remote() { return remote; }
    public PortableSession portableSession() { return portable; }

    public QuantumTerminalMenu(int id, Inventory inventory) { this(id, inventory, null); }
    public QuantumTerminalMenu(int id, Inventory inventory, QuantumTerminalBlockEntity terminal) { this(id, inventory, terminal, null, false); }
    public QuantumTerminalMenu(int id, Inventory inventory, QuantumTerminalBlockEntity terminal, PortableSession portable, boolean remote) {
        // Portable sessions use their own menu type. Nothing else writes slots 16-18, so mode,
        // hand and remote flag stay fixed for the menu's life.
        super(remote ? PortableTerminals.MENU : RenroVel.QUANTUM_TERMINAL_MENU, id);
        this.portable = portable; this.remote = remote;
        data.set(16, remote ? 1 : 0); data.set(17, portable == null ? 0 : portable.mode());
        data.set(18, portable == null ? 0 : portable.hand().ordinal());
        this.inventory = inventory;
        this.terminal = terminal;
        // Preview slots refuse placing and pickup and are fake, so every interaction with them
        // goes through handleAction instead of vanilla slot logic.
        for (int i = 0; i < NETWORK_SIZE; i++) addSlot(new Slot(previews, i, STORAGE_X + i % 9 * 18, STORAGE_Y + i / 9 * 18) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return false; }
            @Override public boolean isFake() { return true; }
        });
        addStandardInventorySlots(inventory, INVENTORY_X, INVENTORY_Y);
        addDataSlots(data);
        // With no terminal, as on the client, this returns at once; on the server it fills the
        // previews before the first sync.
        refreshView();
    }

    public int remoteMode() { return data.get(17); }
    public int remoteHand() { return data.get(18); }
    /**
     * Getters clamp what they read: energy to 0-16000, and status to 0-3, where 0 is offline and 3
     * is online as mapped in refreshView.
     */
    public int storedEnergy() { return Math.clamp(data.get(0), 0, 16_000); }
    public boolean references(QuantumTerminalBlockEntity t) { return terminal == t; }
    public int status() { return Math.clamp(data.get(1), 0, 3); }
    public boolean isOnline() { return status() == 3; }
    public int page() { return counter(2); }
    public int pageCount() { return Math.max(1, counter(4)); }
    public int entryCount() { return counter(6); }
    public int viewRevision() { return counter(8); }
    public int totalItems() { return counter(10); }
    public int occupiedSlots() { return counter(12); }
    public int totalSlots() { return counter(14); }
    public boolean fluids() { return data.get(19) != 0; }
    /**
     * The tank count uses a single slot, so only its low 16 bits come through.
     */
    public int tankCount() { return data.get(20) & 0xffff; }
    public String query() { return query; }

    // A counter occupies two data slots, low 16 bits first.
    private int counter(int index) { return Math.max(0, (data.get(index) & 0xffff) | ((data.get(index + 1) & 0xffff) << 16)); }

    /**
     * Splits a value into two 16-bit halves. For example, 70000 stores 4464 at index and 1 at
     * index + 1, and counter rebuilds 4464 | 1 << 16 = 70000.
     */
    private void writeCounter(int index, int value) { data.set(index, value & 0xffff); data.set(index + 1, value >>> 16 & 0xffff); }

    @Override
    public void clicked(int index, int button, ContainerInput input, Player player) {
        // The portable session may veto a click first. Clicks on previews are then swallowed so
        // vanilla never moves their fake stacks.
        if (portable != null && portable.blocks(this, index, button, input, player)) return;
        if (index >= 0 && index < NETWORK_SIZE) return;
        super.clicked(index, button, input, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Dragging is limited to player slots and skips stacks the portable session protects.
        return slot.index >= NETWORK_SIZE && (portable == null || !portable.protects(slot.getItem())) && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting follows the same limits as dragging.
        return slot.index >= NETWORK_SIZE && (portable == null || !portable.protects(slot.getItem())) && super.canTakeItemForPickAll(stack, slot);
    }

    @Override public boolean stillValid(Player player) {
        // A client-side menu has no terminal and stays open. On the server, a portable session
        // decides validity in place of the terminal block entity.
        if (terminal == null) return true;
        return portable != null ? portable.valid(player) : terminal.stillValid(player);
    }

    private boolean ownsOpenMenu(Player player) {
        // Every client request passes this gate. It holds only on the server, for the player whose
        // inventory built this menu, while this menu is that player's open one and still valid.
        return terminal != null && terminal.getLevel() != null && !terminal.getLevel().isClientSide()
                && player == inventory.player && player.containerMenu == this && stillValid(player);
    }

    public boolean setSearch(Player player, String search) { return setSearch(player, search, List.of()); }
    public boolean setSearch(Player player, String search, List<Integer> itemIds) {
        // Oversized input is refused outright, while ids outside the item registry are dropped and
        // duplicates collapse in the set.
        if (!ownsOpenMenu(player) || search.length() > 64 || itemIds.size() > 8192) return false;
        query = search.strip().toLowerCase(Locale.ROOT);
        var ids = new HashSet<Integer>();
        for (int id : itemIds) if (id >= 0 && id < BuiltInRegistries.ITEM.size()) ids.add(id);
        localizedIds = Set.copyOf(ids);
        // A new search restarts at page 0 and bumps the revision, so clicks against the old
        // results are refused. Calling super.broadcastChanges sends the rebuilt view without a
        // second scan.
        selectedPage = 0; invalidateRevision(); refreshView(); super.broadcastChanges(); return true;
    }

    public boolean clickMenuButton(Player player, int button) {
        if (!ownsOpenMenu(player)) return false;
        // The fluid tab toggles slot 19 and rebuilds the view in the other mode from page 0.
        if (button == FLUID_TAB) {
            data.set(19, fluids() ? 0 : 1); selectedPage = 0; invalidateRevision(); refreshView(); super.broadcastChanges(); return true;
        }
        if (button == 3 && portable != null) { PortableTerminals.configure((ServerPlayer) player, portable.hand()); return true; }
        if (button == SHIFT_LEFT) {
            // Crafting opens only with an online terminal and a ready network, through the
            // portable session when there is one.
            if (!terminal.isOnline() || !TerminalNetwork.inspect(terminal.getLevel(), terminal.getBlockPos()).isReady()) return false;
            if (portable != null) portable.openCrafting(player);
            else player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new CraftingTerminalMenu(id, inv, terminal),
                    Component.translatable("gui.renrovel.crafting.title")));
            return true;
        }
        if (button != LEFT && button != RIGHT) return false;
        // Paging steps by one and clamps. For example, LEFT on page 0 yields 0 again, which
        // returns false without a resync.
        int next = Math.clamp(selectedPage + (button == LEFT ? -1 : 1), 0, pageCount() - 1);
        if (next == selectedPage) return false;
        selectedPage = next; invalidateRevision(); refreshView(); super.broadcastChanges();
        return true;
    }

    public void refreshView() {
        // Only a server-side menu with a placed terminal builds the view; clients receive it
        // through the preview and data slots.
        if (terminal == null || terminal.getLevel() == null || terminal.getLevel().isClientSide()) return;
        if (fluids()) { refreshFluids(); return; }
        TerminalNetwork.Snapshot snapshot = terminal.isOnline()
                ? TerminalNetwork.inspect(terminal.getLevel(), terminal.getBlockPos()) : TerminalNetwork.EMPTY;
        // Offline gives 0. Otherwise snapshot status 1 maps to 3, status 2 to 2 and anything else
        // to 1, and entries are listed only at 3.
        int newStatus = !terminal.isOnline() ? 0 : switch (snapshot.status()) {
            case 1 -> 3;
            case 2 -> 2;
            default -> 1;
        };
        var filtered = new ArrayList<TerminalNetwork.Group>();
        if (newStatus == 3) for (TerminalNetwork.Group entry : TerminalNetwork.groups(snapshot.entries())) {
            ItemStack stack = entry.item().toStack();
            // An entry matches if the query is empty, its item id was reported, or its lowercased
            // hover name or registry key contains the query.
            if (query.isEmpty() || localizedIds.contains(BuiltInRegistries.ITEM.getId(stack.getItem()))
                    || stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
                    || BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().contains(query)) filtered.add(entry);
        }

        // This is ceiling division with at least one page. For example, 120 matches give (120 +
        // 53) / 54 = 3 pages, and page 2 shows entries 108-119. The page is clamped in case the
        // list shrank.
        int pages = Math.max(1, (filtered.size() + NETWORK_SIZE - 1) / NETWORK_SIZE);
        selectedPage = Math.clamp(selectedPage, 0, pages - 1);
        int start = selectedPage * NETWORK_SIZE;
        List<TerminalNetwork.Group> nextVisible = List.copyOf(filtered.subList(start, Math.min(start + NETWORK_SIZE, filtered.size())));
        // This compares against the data slots before they are overwritten, so the revision moves
        // only when something the client sees differs.
        boolean changed = data.get(1) != newStatus || page() != selectedPage || pageCount() != pages
                || entryCount() != filtered.size() || totalItems() != snapshot.totalItems()
                || occupiedSlots() != snapshot.occupiedSlots() || totalSlots() != snapshot.totalSlots()
                || !visible.equals(nextVisible);
        visible = nextVisible;
        visibleFluids = List.of();
        // Every preview slot is rewritten, which clears slots past the end of the page.
        for (int i = 0; i < NETWORK_SIZE; i++) previews.setItem(i, i < visible.size() ? StockPreview.of(visible.get(i)) : ItemStack.EMPTY);
        data.set(0, (int) terminal.energy().stored());
        data.set(1, newStatus);
        writeCounter(2, selectedPage); writeCounter(4, pages); writeCounter(6, filtered.size());
        writeCounter(10, snapshot.totalItems()); writeCounter(12, snapshot.occupiedSlots()); writeCounter(14, snapshot.totalSlots());
        if (changed) invalidateRevision();
        lastScan = terminal.getLevel().getGameTime();
    }

    private void refreshFluids() {
        TerminalNetwork.Access access = TerminalNetwork.access(terminal.getLevel(), terminal.getBlockPos());
        int newStatus = !terminal.isOnline() ? 0 : switch (access.status()) {
            case 1 -> 3; case 2 -> 2; default -> 1; };
        FluidNetwork network = newStatus == 3 ? new FluidNetwork(access) : null;
        // Fluids match on their bucket item's id, their registry key or their lowercased display
        // name.
        List<FluidNetwork.Entry> filtered = network == null ? List.of() : network.entries().stream().filter(entry -> {
            Fluid fluid = entry.fluid().getFluid();
            return query.isEmpty() || localizedIds.contains(BuiltInRegistries.ITEM.getId(fluid.getBucket()))
                    || BuiltInRegistries.FLUID.getKey(fluid).toString().contains(query)
                    || FluidVariantAttributes.getName(entry.fluid()).getString().toLowerCase(Locale.ROOT).contains(query);
        }).toList();
        int pages = Math.max(1, (filtered.size() + NETWORK_SIZE - 1) / NETWORK_SIZE);
        selectedPage = Math.clamp(selectedPage, 0, pages - 1);
        int start = selectedPage * NETWORK_SIZE;
        List<FluidNetwork.Entry> nextVisible = List.copyOf(filtered.subList(start, Math.min(start + NETWORK_SIZE, filtered.size())));
        int tanks = network == null ? 0 : network.tankCount();
        // Same change test as the item view, plus the tank count.
        boolean changed = status() != newStatus || page() != selectedPage || pageCount() != pages
                || entryCount() != filtered.size() || tankCount() != tanks || !visibleFluids.equals(nextVisible);
        visible = List.of(); visibleFluids = nextVisible;
        for (int i = 0; i < NETWORK_SIZE; i++) previews.setItem(i, i < visibleFluids.size() ? StockPreview.of(visibleFluids.get(i)) : ItemStack.EMPTY);
        data.set(0, (int) terminal.energy().stored());
        data.set(1, newStatus); data.set(20, tanks);
        writeCounter(2, selectedPage); writeCounter(4, pages); writeCounter(6, filtered.size());
        if (changed) invalidateRevision();
        lastScan = terminal.getLevel().getGameTime();
    }

    /**
     * The mask wraps the revision to 0 past Integer.MAX_VALUE, so it never turns negative.
     */
    private void invalidateRevision() { revision = (revision + 1) & Integer.MAX_VALUE; writeCounter(8, revision); }

    @Override public void broadcastChanges() {
        if (terminal != null && terminal.getLevel() != null) {
            long tick = terminal.getLevel().getGameTime();
            // Rescans happen every 20 ticks, on the first call, or when the terminal is offline
            // while clients still see a non-zero status. Energy is copied on every call
            // regardless.
            if (lastScan == Long.MIN_VALUE || tick - lastScan >= 20 || !terminal.isOnline() && status() != 0) refreshView();
            data.set(0, (int) terminal.energy().stored());
        }
        super.broadcastChanges();
    }

    public boolean handleAction(Player player, int expectedRevision, int index, int action) {
        // Unowned menus, out-of-range slots and unknown actions are rejected without touching
        // state.
        if (!ownsOpenMenu(player) || index < 0 || index >= NETWORK_SIZE || action < LEFT || action > SHIFT_RIGHT) return false;
        // An offline terminal or a revision other than the one last sent means the click targeted
        // an outdated view, so the view is resent and nothing moves.
        if (!terminal.isOnline() || expectedRevision != revision) { refreshView(); super.broadcastChanges(); return false; }
        boolean moved = false;
        if (fluids()) moved = transferFluid(player, index);
        else if (!getCarried().isEmpty()) {
            ItemStack carried = getCarried();
            // A carried stack is deposited whatever slot was clicked: right clicks offer one item,
            // left clicks offer the whole stack. For example, carrying 40 with 30 accepted leaves
            // 10 on the cursor.
            int offeredCount = action == RIGHT || action == SHIFT_RIGHT ? 1 : carried.getCount();
            ItemStack remainder = TerminalNetwork.insert(terminal.getLevel(), terminal.getBlockPos(), carried.copyWithCount(offeredCount));
            int accepted = offeredCount - remainder.getCount();
            if (accepted > 0) { setCarried(carried.copyWithCount(carried.getCount() - accepted)); moved = true; }
        } else if (index < visible.size()) {
            TerminalNetwork.Group entry = visible.get(index);
            // With an empty cursor the clicked entry is withdrawn. Shift actions fill the
            // inventory from its last slot backwards, and other actions put the items on the
            // cursor.
            int amount = StockPreview.withdrawAmount(this, entry, action);
            boolean toInventory = action >= SHIFT_LEFT;
            if (amount > 0) {
                TerminalNetwork.Access access = TerminalNetwork.access(terminal.getLevel(), terminal.getBlockPos());
                ItemStack taken = TerminalNetwork.withdraw(access.storages(), entry, amount);
                if (!taken.isEmpty()) {
                    if (toInventory) moveItemStackTo(taken, NETWORK_SIZE, PLAYER_END, true);
                    else setCarried(taken);
                    moved = true;
                }
            }
        }
        // The view is always resent, so the client sees the outcome even when nothing moved.
        if (moved) invalidateRevision();
        refreshView(); super.broadcastChanges();
        return moved;
    }

    /**
     * A transfer needs a fluid-holding item on the cursor and a ready network.
     */
    private boolean transferFluid(Player player, int index) {
        if (getCarried().isEmpty()) return false;
        TerminalNetwork.Access access = TerminalNetwork.access(terminal.getLevel(), terminal.getBlockPos());
        if (!access.isReady()) return false;
        ContainerItemContext context = ContainerItemContext.ofPlayerCursor(player, this);
        Storage<FluidVariant> container = context.find(FluidStorage.ITEM);
        if (container == null) return false;
        FluidNetwork network = new FluidNetwork(access);
        FluidVariant offered = StorageUtil.findStoredResource(container);
        // A container that already holds fluid is emptied into the network; only an empty one
        // draws the clicked fluid.
        if (offered != null && !offered.isBlank()) return network.deposit(container, offered) > 0;
        if (index >= visibleFluids.size()) return false;
        FluidVariant fluid = visibleFluids.get(index).fluid();
        // A plain bucket only takes a fluid whose variant equals the bare fluid, with no
        // components.
        if (getCarried().is(Items.BUCKET) && !fluid.equals(FluidVariant.of(fluid.getFluid()))) return false;
        return network.withdraw(container, fluid) > 0;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // A shift-click from a player slot normally sends the whole stack into the network in item
        // mode with an online network, and the slot keeps the remainder. Otherwise the stack moves
        // between the main inventory and the hotbar.
        if (portable != null && portable.blocks(this, index, 0, ContainerInput.QUICK_MOVE, player)) return ItemStack.EMPTY;
        if (index < NETWORK_SIZE || index >= PLAYER_END || !ownsOpenMenu(player)) return ItemStack.EMPTY;
        Slot slot = getSlot(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack source = slot.getItem(), original = source.copy();
        if (!fluids() && terminal.isOnline() && status() == 3) {
            ItemStack remainder = TerminalNetwork.insert(terminal.getLevel(), terminal.getBlockPos(), original);
            // Returning EMPTY tells the caller that nothing moved.
            if (remainder.getCount() == original.getCount()) return ItemStack.EMPTY;
            slot.setByPlayer(remainder); slot.onTake(player, original.copyWithCount(original.getCount() - remainder.getCount()));
            invalidateRevision(); refreshView(); return original;
        }
        boolean moved = index < HOTBAR_START ? moveItemStackTo(source, HOTBAR_START, PLAYER_END, false) : moveItemStackTo(source, NETWORK_SIZE, HOTBAR_START, false);
        if (!moved) return ItemStack.EMPTY;
        if (source.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, source); return original;
    }
}
