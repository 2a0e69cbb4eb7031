package pt.renrovel.network;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import pt.renrovel.RenroVel;
import pt.renrovel.fluid.ThermalMachineBlockEntity;
import pt.renrovel.stabilizer.StabilizerBlocks;
import pt.renrovel.stabilizer.StabilizerControllerBlockEntity;

/** Server menu that shows a linked machine's item-link settings with a preview slot. */
public final class MachineLinkSettingsMenu extends AbstractContainerMenu implements MachineLinkMenu {
    /** Menu type for the Machine Link settings screen. */
    public static final MenuType<MachineLinkSettingsMenu> TYPE = Registry.register(
            BuiltInRegistries.MENU, RenroVel.id("machine_link"),
            new MenuType<>(MachineLinkSettingsMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /** Forces class loading so the menu type is registered. */
    public static void initialize() {
    }

    private final LinkedMachine owner;
    private final Inventory playerInventory;
    private final SimpleContainer preview = new SimpleContainer(1);
    private final ContainerData data;

    /** Creates the client-side menu without server state. */
    public MachineLinkSettingsMenu(int id, Inventory inv) {
        this(id, inv, null);
    }

    /** Creates a server view of {@code owner}'s sixteen link values. */
    public MachineLinkSettingsMenu(int id, Inventory inv, LinkedMachine owner) {
        // Without an owner this is the client copy: its sixteen values arrive through the data
        // slots and the preview slot stays empty.
        super(TYPE, id);
        this.owner = owner;
        this.playerInventory = inv;
        // The server reads every value live from the owner and ignores set, so synced writes can
        // never change the machine; the client stores whatever the server sends.
        this.data = owner == null ? new SimpleContainerData(MachineItemLink.SIZE) : new ContainerData() {
            @Override public int get(int index) { return owner.itemLink().value(index, owner); }
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return MachineItemLink.SIZE; }
        };
        addSlot(new Slot(preview, 0, 240, 52) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) { return false; }
            @Override public boolean isFake() { return true; }
            // Hidden while link value 11 is 5; on the client this reads the synced copy.
            @Override public boolean isActive() { return data.get(11) != 5; }
        });
        // Slot layout: preview is 0, main inventory 1 to 27, hotbar 28 to 36; quickMoveStack
        // depends on this order.
        addStandardInventorySlots(inv, 8, 150);
        addDataSlots(data);
        refresh();
    }

    /** Copies the stored sample, or a default for the machine kind, into the preview slot. */
    private void refresh() {
        if (owner == null) return;
        ItemStack sample = owner.itemLink().sample();
        // A default is used only when no sample is stored; other machine kinds keep an empty
        // preview.
        if (sample.isEmpty() && owner instanceof ThermalMachineBlockEntity) sample = new ItemStack(RenroVel.QUANTUM_CRYSTAL);
        if (sample.isEmpty() && owner instanceof StabilizerControllerBlockEntity) sample = new ItemStack(StabilizerBlocks.SUPPRESSION_CARTRIDGE);
        preview.setItem(0, sample);
    }

    /** Returns true for the machine this view belongs to. */
    public boolean references(LinkedMachine other) { return owner == other; }

    /** Returns one of the sixteen link values, masked to 16 bits. */
    @Override public int linkValue(int index) {
        // Synced values travel as 16 bits, so the mask reads them as unsigned, for example -1
        // becomes 65535; an index outside 0 to 15 gives 0.
        return index >= 0 && index < MachineItemLink.SIZE ? data.get(index) & 0xffff : 0;
    }

    /** The view closes when the machine or player no longer permits access. */
    @Override
    public boolean stillValid(Player player) {
        // The client copy always stays open. On the server the block entity must still be the one
        // at its position, so a replaced or removed block closes the view.
        return owner == null || (!((BlockEntity) owner).isRemoved() && ((BlockEntity) owner).getLevel() != null
                && ((BlockEntity) owner).getLevel().getBlockEntity(((BlockEntity) owner).getBlockPos()) == owner
                && ((Container) owner).stillValid(player));
    }

    /** Keeps the preview and values current while the view remains open. */
    @Override
    public void broadcastChanges() {
        // Refreshing first lets a new preview sample go out in the same sync pass.
        refresh();
        super.broadcastChanges();
    }

    /** Executes a link action, or reopens the machine's own menu, and refreshes the preview slot. */
    @Override
    public boolean clickMenuButton(Player player, int action) {
        // Only the player who owns this menu, with it currently open, may press buttons.
        if (owner == null || player != playerInventory.player || player.containerMenu != this || !stillValid(player)) return false;
        // Button 398 reopens the machine's own screen instead of running a link action.
        if (action == 398) {
            player.openMenu((MenuProvider) owner);
            return true;
        }
        boolean changed = MachineLinkMenu.action(this, playerInventory, (Container) owner, player, action);
        refresh();
        return changed;
    }

    /** Keeps the decorative preview from being filled by a player. */
    @Override
    public void clicked(int slotIndex, int button, ContainerInput type, Player player) {
        // Every click on the preview is dropped, including quick moves; other indexes, including
        // outside clicks, go to the normal handling.
        if (slotIndex == 0) return;
        super.clicked(slotIndex, button, type, player);
    }

    /** Rejects drag-splitting onto the preview slot. */
    @Override public boolean canDragTo(Slot slot) { return slot.index != 0 && super.canDragTo(slot); }
    /** Keeps pick-all from reporting the preview as a source of stored items. */
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return slot.index != 0 && super.canTakeItemForPickAll(stack, slot);
    }

    /** Moves inventory stacks through the player inventory and hotbar only. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The preview and any index past the hotbar are never moved.
        if (index < 1 || index >= 37) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Main inventory (1 to 27) moves into the hotbar (28 to 36) and the hotbar moves back; end
        // bounds are exclusive.
        if (!moveItemStackTo(stack, index < 28 ? 28 : 1, index < 28 ? 37 : 28, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
