/*
 * Container menu for the assembler machine. On the server it is built from the block entity; on
 * the client it is built from a plain 14-slot container. Each server broadcast first runs refresh,
 * which copies machine and job state into 34 synced data slots, splitting wide values into 16-bit
 * halves that the client accessors join back. Four pattern slots and nine read-only catalogue icon
 * slots share one screen area, and the synced local-patterns flag decides which group is active.
 * Button clicks and job cancels are accepted only from the player who has this menu open.
 */
package pt.renrovel.crafting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class AssemblerMenu extends AbstractContainerMenu {
    /**
     * Null on the client, where all machine state comes from the synced data slots.
     */
    private final AssemblerBlockEntity machine;
    private final Container items;
    private final Inventory inventory;
    private final MachinePatternCatalogue catalogue;
    /**
     * Layout: 0 energy, 1 status, 2 progress, 3 job count, 4-5 produced and requested, 6-9 job id
     * chunks, 10-13 pattern locks, 14-15 operations, 16-17 reserved items, 18-26 catalogue state,
     * 27 source value, 28-33 source coordinate halves.
     */
    private final SimpleContainerData data = new SimpleContainerData(34);

    public AssemblerMenu(int container, Inventory inventory) {
        this(container, inventory, null);
    }

    public AssemblerMenu(int container, Inventory inventory, AssemblerBlockEntity machine) {
        super(Autocrafting.MENU, container);
        this.machine = machine;
        this.inventory = inventory;
        // Without a machine, the client still needs 14 item slots (4 patterns, 10 outputs) for the
        // server to sync into.
        items = machine == null ? new SimpleContainer(14) : machine;
        catalogue = new MachinePatternCatalogue(machine);
        // Pattern slots 0-3 form a 2x2 grid with 22-pixel spacing; for example, i = 3 sits at x
        // 34, y 66.
        for (int i = 0; i < 4; i++) {
            int at = i;
            addSlot(new Slot(items, i, 12 + i % 2 * 22, 44 + i / 2 * 22) {
                @Override
                public boolean isActive() {
                    // Shown only in local-pattern mode; otherwise the catalogue icons occupy the
                    // same positions.
                    return localPatterns();
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return Autocrafting.pattern(stack) != null
                            && (AssemblerMenu.this.machine == null || AssemblerMenu.this.machine.canPlaceItem(at, stack));
                }

                @Override
                public boolean mayPickup(Player player) {
                    // The client has no machine, so it checks the synced lock flag in slot 10 +
                    // at; the server asks the machine directly.
                    return AssemblerMenu.this.machine == null
                            ? AssemblerMenu.this.data.get(10 + at) == 0
                            : !AssemblerMenu.this.machine.patternLocked(at);
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return 1;
                }
            });
        }
        // Output slots 4-13 are take-only and laid out five per row; for example, i = 9 lands in
        // row 1, column 0, at x 174, y 112.
        for (int i = 4; i < 14; i++) {
            addSlot(new Slot(items, i, 174 + (i - 4) % 5 * 32, 92 + (i - 4) / 5 * 20) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
        // Adds the 27 main inventory slots (indices 14-40), then the 9 hotbar slots (41-49);
        // quickMoveStack and clicked rely on these ranges.
        addStandardInventorySlots(inventory, 8, 150);
        for (int i = 0; i < 9; i++) {
            // Catalogue icon slots 50-58 form a 3x3 grid; they are fake, so nothing can be placed
            // in them or taken from them.
            addSlot(new Slot(catalogue.icons, i, 12 + i % 3 * 22, 44 + i / 3 * 22) {
                @Override
                public boolean isFake() {
                    return true;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }

                @Override
                public boolean isActive() {
                    return !localPatterns();
                }
            });
        }
        addDataSlots(data);
        refresh();
    }

    private void refresh() {
        if (machine == null) return;
        data.set(0, (int) machine.energy().stored());
        data.set(1, machine.status());
        data.set(2, machine.progress());
        data.set(3, machine.jobs().size());
        AssemblerBlockEntity.Job job = machine.jobs().isEmpty() ? null : machine.jobs().getFirst();
        data.set(4, job == null ? 0 : job.produced());
        data.set(5, job == null ? 0 : job.requested());
        for (int i = 0; i < 4; i++) {
            // Splits the 64-bit job id into four 16-bit chunks, lowest first; id
            // 0x0001000200030004 gives slots 6-9 the values 4, 3, 2, 1.
            data.set(6 + i, job == null ? 0 : (int) (job.id >>> i * 16 & 0xffff));
            // Lock flags are set only in local-pattern mode, so otherwise all four read as
            // unlocked on the client.
            data.set(10 + i, catalogue.locals() && machine.patternLocked(i) ? 1 : 0);
        }
        data.set(14, job == null ? 0 : job.operationsDone());
        data.set(15, job == null ? 0 : job.operationsTotal());
        data.set(16, machine.reservedItems() & 0xffff);
        data.set(17, machine.reservedItems() >>> 16);
        // The catalogue is refreshed before its state is copied into slots 18-26.
        catalogue.refresh(false);
        data.set(18, catalogue.connected());
        data.set(19, catalogue.online());
        data.set(20, catalogue.total() & 0xffff);
        data.set(21, catalogue.total() >>> 16);
        data.set(22, catalogue.page());
        data.set(23, catalogue.pages());
        data.set(24, catalogue.locals() ? 1 : 0);
        data.set(25, catalogue.localCount());
        data.set(26, catalogue.status());
        // The machine's own position when idle; otherwise the current step's position, or the job
        // source when there is no current step.
        BlockPos source = job == null
                ? machine.getBlockPos()
                : job.currentStep() == null ? job.source : job.currentStep().pos();
        data.set(27, job == null ? 0 : MachinePatternCatalogue.source(machine, source));
        // Each coordinate is split into halves, so a negative value such as x = -1 stores 0xffff
        // in both slots.
        for (int i = 0; i < 3; i++) {
            int value = i == 0 ? source.getX() : i == 1 ? source.getY() : source.getZ();
            data.set(28 + i * 2, value & 0xffff);
            data.set(29 + i * 2, value >>> 16);
        }
    }

    /**
     * Steps completed for the current job.
     */
    public int operationsDone() {
        return data.get(14);
    }

    /**
     * Total steps in the current plan.
     */
    public int operationsTotal() {
        return data.get(15);
    }

    /**
     * Input items reserved by the current plan.
     */
    public int reservedItems() {
        // Each half is masked to 16 bits before combining; for example, halves 5 and 1 give 65541.
        return data.get(16) & 0xffff | (data.get(17) & 0xffff) << 16;
    }

    /**
     * Synced internal energy.
     */
    public int energy() {
        return data.get(0) & 0xffff;
    }

    public int status() {
        return data.get(1);
    }

    public int progress() {
        return data.get(2);
    }

    public int jobs() {
        return data.get(3);
    }

    public int produced() {
        return data.get(4);
    }

    public int requested() {
        return data.get(5);
    }

    public boolean references(AssemblerBlockEntity candidate) {
        return machine == candidate;
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before the sync means each broadcast carries the machine's current state.
        refresh();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // A client menu with no machine always counts as valid; the server defers to the block
        // entity.
        return machine == null || machine.stillValid(player);
    }

    public long jobId() {
        long id = 0L;
        for (int i = 0; i < 4; i++) {
            // Reverses the split done in refresh: each chunk is masked as unsigned and shifted
            // back into place.
            id |= (data.get(6 + i) & 0xffffL) << i * 16;
        }
        return id;
    }

    public boolean cancel(Player player, long expectedId) {
        if (machine == null
                || player != inventory.player
                || player.containerMenu != this
                || !stillValid(player)
                || machine.jobs().isEmpty()) return false;
        AssemblerBlockEntity.Job job = machine.jobs().getFirst();
        // The client's expected id must match the head job, so a request aimed at a job that has
        // already finished cannot cancel the next one.
        if (job.id != expectedId) return false;
        boolean ok = machine.cancel(job.id);
        broadcastChanges();
        return ok;
    }

    public int value(int index) {
        // Reads a slot as an unsigned 16-bit number.
        return data.get(index) & 0xffff;
    }

    public boolean localPatterns() {
        return value(24) != 0;
    }

    public int networkPatterns() {
        return value(20) | value(21) << 16;
    }

    public boolean clickMenuButton(Player player, int id) {
        if (machine == null
                || player != inventory.player
                || player.containerMenu != this
                || !stillValid(player)) return false;
        // Button ids: 100 toggles local/network patterns; 101 and 102 page the catalogue back and
        // forward.
        boolean ok = switch (id) {
            case 100 -> catalogue.toggle();
            case 101 -> catalogue.page(-1);
            case 102 -> catalogue.page(1);
            default -> false;
        };
        if (ok) {
            refresh();
            // Calls the parent directly, because the override would run refresh a second time.
            super.broadcastChanges();
        }
        return ok;
    }

    @Override
    public void clicked(int slot, int button, ContainerInput type, Player player) {
        // Ignores clicks on the icon slots (50 and above) and on pattern slots 0-3 while they are
        // hidden; negative ids, such as clicks outside the window, still pass through.
        if (slot < 50
                && (slot < 0 || slot >= 4 || localPatterns())) super.clicked(slot, button, type, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return !slot.isFake() && slot.isActive() && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return !slot.isFake() && slot.isActive() && super.canTakeItemForPickAll(carried, slot);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // Hidden, fake, empty or locked slots move nothing.
        if (!slot.isActive() || slot.isFake() || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Machine slots 0-13 go to the player inventory, filling from the end. Encoded patterns go
        // to the pattern slots in local mode. Anything else swaps between main inventory 14-40 and
        // hotbar 41-49.
        boolean moved = index < 14
                ? moveItemStackTo(stack, 14, 50, true)
                : Autocrafting.pattern(stack) != null && localPatterns()
                ? moveItemStackTo(stack, 0, 4, false)
                        : moveItemStackTo(
                        stack,
                        index < 41
                                ? 41
                                : 14,
                        index < 41 ? 50 : 41,
                        false
                );
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        // Returns the pre-move copy, so the result is non-empty whenever something moved.
        return before;
    }
}
