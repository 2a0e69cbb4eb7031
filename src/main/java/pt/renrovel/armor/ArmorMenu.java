/*
 * Runs the Exo-Suit screen for one selected armour piece at a time. The server copies that piece's
 * modules into a three-slot container and writes them back whenever the container changes. On each
 * broadcastChanges it also charges the armour from a looked-at cell and packs the piece's state
 * into the synced data array, which the client getters decode. A further slot holds the power-link
 * accessory and forwards changes to ExoPowerLink. The piece's UUID, taken when it loads, ties the
 * menu to that stack, and the write paths check it through stillValid.
 */
package pt.renrovel.armor;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import pt.renrovel.block.QuantumCellBlockEntity;

/**
 * The Exo-Suit interface. Only the server charges the equipped armour;
 * protected-slot guards and commands check the carrier's identity.
 */
public final class ArmorMenu extends AbstractContainerMenu {
    /** Menu index of the power-link accessory slot. */
    public static final int POWER_LINK_SLOT = 39;

    /**
     * Client-side constructor: with server false nothing is loaded, id stays null and values
     * arrive only through the data slots.
     */
    public ArmorMenu(int id, Inventory inv) { this(id, inv, 0, false, false); }

    private final Inventory inv;
    private final boolean server;
    /**
     * Layout: 0 is the selected kind, 1–2 energy and 3–4 capacity as low and high 16-bit halves, 5
     * enabled, 6 visor, 7 the active mask, 8 charging, 9 charge source present, 10 the presence
     * mask, and 11–12 the module cost halves.
     */
    private final SimpleContainerData data = new SimpleContainerData(14);
    private final SimpleContainer modules = new SimpleContainer(ArmorData.SLOTS) {
        public void setChanged() {
            super.setChanged();
            // The loading flag stops load() from writing back the stacks it is filling. On the
            // client id stays null, so only the server saves modules into the carrier.
            if (!loading && id != null && ArmorMenu.this.stillValid(inv.player)) {
                ArmorData.modules(carrier(), inv.player.level(),
                        List.of(getItem(0), getItem(1), getItem(2)));
                inv.setChanged();
            }
        }
    };
    private final SimpleContainer accessory = new SimpleContainer(1) {
        public void setChanged() {
            super.setChanged();
            // Runs only on the server while this menu is open and valid; loading stops the copy
            // made in the constructor from being re-equipped.
            if (server && !loading && inv.player instanceof ServerPlayer player
                    && player.containerMenu == ArmorMenu.this
                    && ArmorMenu.this.stillValid(player))
                ExoPowerLink.equip(player, getItem(0));
        }
    };
    private UUID id;
    private boolean loading;
    private boolean charging;
    private int chargeCursor;

    public ArmorMenu(int containerId, Inventory inv, int kind, boolean server, boolean charging) {
        super(QuantumArmor.MENU, containerId);
        this.inv = inv;
        this.server = server;
        data.set(0, kind);
        loading = true;
        if (server) {
            load();
            accessory.setItem(0, ExoPowerLink.equipped(inv.player).copy());
        }
        loading = false;
        // Charging can start only when a piece was found, since id is null otherwise.
        this.charging = charging && id != null;

        for (int index = 0; index < ArmorData.SLOTS; index++) {
            int module = index;
            addSlot(new Slot(modules, index, 244 + index * 36, 64) {
                public boolean mayPlace(ItemStack s) {
                    return ArmorData.accepts(carrier(), inv.player.level(), module, s);
                }
                public boolean isActive() {return hasPiece();}
                public int getMaxStackSize() {return 1;}
            });
        }
        // The 36 player slots take indices 3 to 38, which puts the accessory slot at 39, matching
        // POWER_LINK_SLOT.
        addStandardInventorySlots(inv, 10, 158);
        addSlot(new Slot(accessory, 0, 199, 190) {
            public boolean mayPlace(ItemStack s) {return s.is(ExoPowerLink.ITEM);}
            public int getMaxStackSize() {return 1;}
        });
        addDataSlots(data);
        update();
    }

    /** Client-synchronized representation of the equipped translator. */
    public ItemStack link() {return accessory.getItem(0);}

    public ExoPowerLink.State linkState() {
        return ExoPowerLink.state(inv.player);
    }

    public boolean hasPiece() {return (presence() & (1 << selected())) != 0;}
    public int selected() { return Math.clamp(data.get(0), 0, 3); }
    public ItemStack carrier() { return QuantumArmor.carrier(inv.player, ArmorKind.values()[selected()]); }
    /**
     * Rebuilds the unsigned 32-bit value from the two halves. Example: 1024000 is sent as low
     * 40960 and high 15, and 15 × 65536 + 40960 gives it back.
     */
    public long energy() { return Integer.toUnsignedLong(data.get(1) & 0xFFFF | (data.get(2) & 0xFFFF) << 16); }
    public long capacity() { return Integer.toUnsignedLong(data.get(3) & 0xFFFF | (data.get(4) & 0xFFFF) << 16); }
    public boolean enabled() { return data.get(5) != 0; }
    public boolean visor() { return data.get(6) != 0; }
    public int active() { return data.get(7); }
    public boolean charging() { return data.get(8) != 0; }
    public boolean canCharge() { return data.get(9) != 0; }
    public int presence() { return data.get(10); }
    public int cost() { return data.get(11) & 0xFFFF | (data.get(12) & 0xFFFF) << 16; }

    private void load() {
        ItemStack s = carrier();
        // Opening a piece assigns it an id if it had none. An empty carrier leaves id null, which
        // disables the enabled, visor and charging buttons.
        id = s.isEmpty() ? null : ArmorData.ensureId(s);
        List<ItemStack> saved = ArmorData.modules(s, inv.player.level());
        for (int i = 0; i < ArmorData.SLOTS; i++) modules.setItem(i, saved.get(i).copy());
    }

    private QuantumCellBlockEntity source() {
        Player p = inv.player;
        HitResult hit = p.pick(p.blockInteractionRange(), 1, false);

        // Only an online cell under the player's crosshair in a loaded chunk counts as a source.
        return hit instanceof BlockHitResult b && p.level().hasChunkAt(b.getBlockPos())
                && p.level().getBlockEntity(b.getBlockPos()) instanceof QuantumCellBlockEntity q && q.isOnline() ? q : null;
    }

    private void charge() {
        if (!charging) return;
        QuantumCellBlockEntity source = source();
        if (source == null) { charging = false; return; }

        // Each call moves at most 2048 QF in total, visiting the four pieces from chargeCursor,
        // which advances by one per call so that no single piece always comes first. Example: with
        // cursor 0, the helmet missing 1000 and the chestplate missing 5000, the helmet takes 1000
        // and the chestplate 1048 if the cell supplies it.
        long remaining = 2048L;
        boolean capacity = false;
        for (int offset = 0; offset < 4; offset++) {
            ItemStack piece = QuantumArmor.carrier(inv.player,
                    ArmorKind.values()[(chargeCursor + offset) % 4]);
            if (piece.isEmpty() || ArmorData.capacity(piece) - ArmorData.energy(piece) <= 0) continue;
            // Set even when the cell gives nothing, so charging stops by itself only once every
            // worn piece is full.
            capacity = true;
            long drawn = source.extractForHandheld(Math.min(
                    ArmorData.capacity(piece) - ArmorData.energy(piece), remaining));
            if (drawn > 0) {
                ArmorData.energy(piece, ArmorData.energy(piece) + drawn);
                inv.setChanged();
                remaining -= drawn;
            }
            if (remaining == 0) break;
        }
        chargeCursor = (chargeCursor + 1) % 4;
        if (!capacity) charging = false;
    }

    private void update() {
        if (!server) return;
        ItemStack s = carrier();
        long e = ArmorData.energy(s), cap = ArmorData.capacity(s);
        data.set(1, (int) e & 0xFFFF); data.set(2, (int) (e >>> 16));
        data.set(3, (int) cap & 0xFFFF); data.set(4, (int) (cap >>> 16));
        // Without an id, the enabled, visor and charge-source flags read as off.
        data.set(5, id != null && ArmorData.enabled(s) ? 1 : 0);
        data.set(6, id != null && ArmorData.visor(s) ? 1 : 0);
        data.set(7, ArmorData.active(s));
        data.set(8, charging ? 1 : 0);
        data.set(9, id != null && source() != null ? 1 : 0);

        int mask = 0;
        for (ArmorKind kind : ArmorKind.values())
            if (!QuantumArmor.carrier(inv.player, kind).isEmpty()) mask |= 1 << kind.ordinal();
        data.set(10, mask);
        int c = 0;
        for (ItemStack module : modules.getItems())
            if (module.getItem() instanceof ArmorModuleItem m) c += m.module.cost(m.level);
        if (id != null && selected() == 0 && ArmorData.visor(s)) c += 64;
        data.set(11, c & 0xFFFF); data.set(12, c >>> 16);
    }

    public void broadcastChanges() {
        // Charging and the state refresh run only on the server for the open, valid menu, before
        // the superclass sends the changed values.
        if (server && inv.player.containerMenu == this && stillValid(inv.player)) { charge(); update(); }
        super.broadcastChanges();
    }

    public boolean stillValid(Player p) {
        // Example: if the piece in the selected slot is swapped for a different quantum piece
        // after opening, the ids differ and the menu becomes invalid.
        return p == inv.player && p.isAlive() && (id == null || id.equals(ArmorData.id(carrier())));
    }

    private boolean protectedSlot(int slot) {
        return slot >= 0 && slot < slots.size() && slots.get(slot).getItem().getItem() instanceof QuantumArmorItem;
    }

    public void clicked(int slot, int button, ContainerInput input, Player p) {
        // Drops clicks on protected slots, and number-key swaps that would bring a quantum armour
        // item in from the hotbar (0–8) or the offhand (40).
        if (!protectedSlot(slot) && (input != ContainerInput.SWAP
                || (button < 0 || button >= 9 || !(inv.getItem(button).getItem() instanceof QuantumArmorItem))
                && !(button == 40 && p.getOffhandItem().getItem() instanceof QuantumArmorItem)))
            super.clicked(slot, button, input, p);
    }

    public boolean canDragTo(Slot slot) {return !protectedSlot(slot.index) && super.canDragTo(slot);}

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return !protectedSlot(slot.index) && super.canTakeItemForPickAll(stack, slot);
    }

    public boolean clickMenuButton(Player p, int btn) {
        if (!server || p.containerMenu != this || !stillValid(p)) return false;
        // Button 7 toggles the power link only if it has a binding, and 0–3 select a piece the
        // player has. Buttons 4, 5 and 6 toggle enabled, visor (helmet only) and charging, and
        // they need an id.
        if (btn == 7) {
            if (ExoPowerLink.binding(link()) == null) return false;
            accessory.setItem(0, ExoPowerLink.toggle(link()));
            broadcastChanges();
            return true;
        }
        if (btn >= 0 && btn < 4) {
            if (QuantumArmor.carrier(p, ArmorKind.values()[btn]).isEmpty()) return false;
            // Reloads under the loading flag so that the partly filled container is not saved over
            // the new piece's modules.
            loading = true;
            data.set(0, btn);
            load();
            loading = false;
            update();
            broadcastChanges();
            return true;
        }
        if (id == null) return false;
        if (btn == 4) { ArmorData.toggle(carrier(), false); }
        else if (btn == 5 && selected() == 0) { ArmorData.toggle(carrier(), true); }
        else if (btn == 6) {
            QuantumCellBlockEntity grid = source();
            if (grid == null) return false;
            charging = !charging;
        }
        else return false;
        inv.setChanged(); broadcastChanges(); return true;
    }

    public void removed(Player p) { charging = false; super.removed(p); }

    public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size() || protectedSlot(index)) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), backup = stack.copy();
        boolean moved = false;
        // From the player inventory, a power link goes to its own slot and other items go to the
        // first module slot whose mayPlace accepts them. From the module or link slots, items go
        // back to the inventory, filled from the end.
        if (index >= ArmorData.SLOTS && index != POWER_LINK_SLOT) {
            if (stack.is(ExoPowerLink.ITEM))
                moved = moveItemStackTo(stack, POWER_LINK_SLOT, POWER_LINK_SLOT + 1, false);
            else
                for (int k = 0; k < ArmorData.SLOTS; k++)
                    if (slots.get(k).mayPlace(stack) && moveItemStackTo(stack, k, k + 1, false)) { moved = true; break; }
        }
        else moved = moveItemStackTo(stack, ArmorData.SLOTS, POWER_LINK_SLOT, true);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(p, stack);
        return backup;
    }
}
