/*
 * Carries a teleporter's state to the client through eight integer data slots and routes three
 * buttons to the block entity. On the server, refresh copies the portal's state into the slots
 * before each broadcast. On the client the portal is null, so the slots are only read through the
 * accessors and clicks do nothing there.
 */
package pt.renrovel.teleporter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public final class TeleporterMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final TeleporterBlockEntity portal;
    /**
     * Slot order: energy low and high 16 bits, assembly, valid, ready, return gateway, researched,
     * enabled.
     */
    private final SimpleContainerData data = new SimpleContainerData(8);

    /**
     * Client-side constructor; with no portal, refresh is skipped and stillValid always holds.
     */
    public TeleporterMenu(int id, Inventory inventory) { this(id, inventory, null); }

    public TeleporterMenu(int id, Inventory inventory, TeleporterBlockEntity portal) {
        super(Teleporters.MENU, id);
        this.inventory = inventory;
        this.portal = portal;
        addStandardInventorySlots(inventory, 8, 150);
        addDataSlots(data);
        refresh();
    }

    /**
     * Data slots travel as 16-bit values, so energy is split in halves and rejoined here; for
     * example, 262,208 is sent as 64 and 4.
     */
    public int energy() { return data.get(0) & 0xffff | (data.get(1) & 0xffff) << 16; }
    public int assembly() { return data.get(2); }
    public boolean valid() { return data.get(3) == 1; }
    public boolean ready() { return data.get(4) == 1; }
    public boolean returning() { return data.get(5) == 1; }
    public boolean researched() { return data.get(6) == 1; }
    public boolean enabled() { return data.get(7) == 1; }

    private void refresh() {
        if (portal == null) return;
        long energy = portal.energy().stored();
        data.set(0, (int) (energy & 0xffffL));
        data.set(1, (int) (energy >>> 16));
        data.set(2, portal.assembly());
        data.set(3, portal.valid() ? 1 : 0);
        data.set(4, portal.ready() ? 1 : 0);
        data.set(5, portal.returnGateway() ? 1 : 0);
        // Research is judged for the viewing player, so each player sees their own status.
        data.set(6, inventory.player instanceof ServerPlayer p
                && TeleporterBlockEntity.researched(p) ? 1 : 0);
        data.set(7, portal.enabled() ? 1 : 0);
    }

    @Override public void broadcastChanges() { refresh(); super.broadcastChanges(); }
    @Override public boolean stillValid(Player player) { return portal == null || portal.accessible(player); }
    /**
     * Shift-click moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
    /**
     * Rejects clicks on the client, from anyone but this menu's player, while the menu isn't open,
     * or out of reach. Button 0 starts assembly, 1 travels and 2 toggles.
     */
    @Override public boolean clickMenuButton(Player player, int id) {
        if (portal == null || player != inventory.player
                || player.containerMenu != this || !(player instanceof ServerPlayer server)
                || !stillValid(player)) return false;
        boolean changed = switch (id) {
            case 0 -> portal.startAssembly(server);
            case 1 -> portal.travel(server);
            case 2 -> {
                // researched() reads the slot that refresh filled for this player, so toggling
                // needs the research and never applies to return gateways.
                if (!portal.returnGateway() && researched()) {
                    portal.toggle();
                    yield true;
                }
                yield false;
            }
            default -> false;
        };
        // Resends state at once after a successful action.
        if (changed) broadcastChanges();
        return changed;
    }
}
