/*
 * Server and client share this menu for a Nexus controller. The server copies controller, job,
 * inspection and pattern-catalogue state into 124 synced 16-bit data slots, and the client reads
 * them back through value, counter and the accessors. On the client root is null, so items and
 * modules are throwaway containers and refresh does nothing. Button presses and cancellations act
 * only for the owning player and push fresh data at once. Slot indices run 0-15 patterns, 16-25
 * outputs, 26-61 player inventory, 62-64 modules and 65-73 catalogue icons.
 */
package pt.renrovel.nexus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.crafting.AssemblerBlockEntity;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.crafting.MachinePatternCatalogue;

public final class NexusMenu extends AbstractContainerMenu {
    private final MachinePatternCatalogue catalogue;
    private final NexusBlockEntity root;
    private final Inventory inventory;
    private final Container items;
    private final Container modules;
    /**
     * Index map: 0-1 energy, 2-13 assembly and first-job progress, 14 guide, 15 layer, 16-23
     * inspection, 24-33 job counts, reservations, start flags and job id, 40-99 one guide layer,
     * 100-107 root position, facing and kind, 108-123 catalogue and job source.
     */
    private final SimpleContainerData data = new SimpleContainerData(124);
    /**
     * Server-side state of the structure guide; the client reads guide() and layer() from data
     * slots 14 and 15 instead.
     */
    private boolean guide;
    private int layer;

    public NexusMenu(int id, Inventory inv) {
        this(id, inv, null);
    }

    /**
     * With a root, items is the controller itself and modules its module container, so the slot
     * rules ask the controller; on the client they fall back to local checks.
     */
    public NexusMenu(int id, Inventory inv, NexusBlockEntity root) {
        super(NexusBlocks.MENU, id);
        this.root = root;
        inventory = inv;
        catalogue = new MachinePatternCatalogue(root);
        items = root == null ? new SimpleContainer(26) : root;
        modules = root == null ? new SimpleContainer(3) : root.modules();
        // Sixteen single-item pattern slots in a 4 by 4 grid. They are shown only outside guide
        // mode and while local patterns are selected, and locked patterns cannot be taken out.
        for (int i = 0; i < 16; i++) {
            int at = i;
            addSlot(new Slot(items, i, 12 + (i % 4) * 22, 44 + (i / 4) * 22) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    return root == null ? Autocrafting.pattern(s) != null : root.canPlaceItem(at, s);
                }

                @Override
                public boolean mayPickup(Player p) {
                    return root == null || !root.patternLocked(at);
                }

                @Override
                public boolean isActive() {
                    return !NexusMenu.this.guide() && NexusMenu.this.localPatterns();
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public int getMaxStackSize(ItemStack s) {
                    return 1;
                }
            });
        }
        // Ten output slots, five per row; items can only be taken out, never inserted.
        for (int i = 16; i < 26; i++) {
            addSlot(new Slot(items, i, 174 + ((i - 16) % 5) * 32, 92 + ((i - 16) / 5) * 20) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    return false;
                }

                @Override
                public boolean isActive() {
                    return !NexusMenu.this.guide();
                }
            });
        }
        // The player inventory takes slots 26-61, with 26-52 as the main rows and 53-61 as the
        // hotbar, which quickMoveStack relies on.
        addStandardInventorySlots(inv, 8, 150);
        for (int i = 0; i < 3; i++) {
            int at = i;
            addSlot(new Slot(modules, i, 118, 44 + i * 32) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    // A module slot accepts only its own module item and, on the server, only
                    // while no job is queued.
                    return s.is(NexusBlocks.module(at)) && (root == null || root.jobs().isEmpty());
                }

                @Override
                public boolean mayPickup(Player p) {
                    // Removal is blocked while data slot 10 reports a queued job, a check that
                    // works the same on the client.
                    return NexusMenu.this.value(10) == 0;
                }

                @Override
                public boolean isActive() {
                    return !NexusMenu.this.guide();
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public int getMaxStackSize(ItemStack s) {
                    return 1;
                }
            });
        }
        // Nine display-only catalogue icons in slots 65-73 share the screen area of the pattern
        // grid. They show only when local patterns are not selected, so the two grids take turns.
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(catalogue.icons, i, 12 + (i % 3) * 22, 44 + (i / 3) * 22) {
                @Override
                public boolean isFake() {
                    return true;
                }

                @Override
                public boolean mayPlace(ItemStack s) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player p) {
                    return false;
                }

                @Override
                public boolean isActive() {
                    return !NexusMenu.this.guide() && !NexusMenu.this.localPatterns();
                }
            });
        }
        // Data slots are registered after every item slot, and the first refresh fills them at
        // construction.
        addDataSlots(data);
        refresh();
    }

    public int value(int index) {
        // Synced data slots carry only 16 bits, so the value is read as unsigned, 0 to 65535.
        return data.get(index) & 0xffff;
    }

    public int counter(int index) {
        // Joins two slots into one 32-bit int, low half first; 4464 at index and 1 at index+1 give
        // 70000.
        return value(index) | value(index + 1) << 16;
    }

    /**
     * Splits an int across two slots; -1 becomes 0xffff in both halves and reads back as -1, so
     * negative coordinates survive.
     */
    private void counter(int index, int amount) {
        data.set(index, amount & 0xffff);
        data.set(index + 1, amount >>> 16 & 0xffff);
    }

    public boolean guide() {
        return value(14) != 0;
    }

    public int layer() {
        return value(15);
    }

    public long jobId() {
        // Rebuilds the first job's 64-bit id from slots 30-33, least significant 16 bits first,
        // and returns 0 when no job is queued.
        long id = 0L;
        for (int i = 0; i < 4; i++) {
            id |= (long) value(30 + i) << (16 * i);
        }
        return id;
    }

    public boolean references(NexusBlockEntity entity) {
        return root == entity;
    }

    private boolean owner(Player p) {
        // Actions require a live controller, the same player the menu was built for, and that this
        // menu is the one the player has open.
        return root != null && root.live() && p == inventory.player && p.containerMenu == this && stillValid(p);
    }

    /**
     * Server only: rewrites every data slot from the controller so the next sync carries current
     * values, and refreshes the catalogue each time.
     */
    private void refresh() {
        if (root == null)
            return;
        counter(0, (int) root.energy().stored());
        data.set(2, root.assembly());
        data.set(3, root.inspection().status().ordinal());
        data.set(4, root.charging() ? 1 : 0);
        data.set(5, root.formed() ? 1 : 0);
        data.set(6, root.status());
        data.set(7, root.progress());
        data.set(8, root.processTicks());
        data.set(9, root.processCost());
        data.set(10, root.jobs().size());
        data.set(13, root.moduleMask());
        data.set(14, guide ? 1 : 0);
        data.set(15, layer);
        // The progress fields describe only the first queued job and read 0 when the queue is
        // empty.
        AssemblerBlockEntity.Job job = root.jobs().isEmpty() ? null : root.jobs().getFirst();
        data.set(11, job == null ? 0 : job.operationsTotal());
        data.set(12, job == null ? 0 : job.operationsDone());
        data.set(24, job == null ? 0 : job.produced());
        data.set(25, job == null ? 0 : job.requested());
        counter(26, root.reservedItems());
        for (int i = 0; i < 4; i++) {
            data.set(30 + i, job == null ? 0 : (int) (job.id >>> (16 * i) & 0xffffL));
        }
        // Slots 16-21 hold the first incorrect cell's world position, or the root position when
        // there is none; slot 22 holds its expected kind and slot 23 the count of cells that
        // passed before it.
        var missing = root.inspection().cell();
        var pos = missing == null ? root.getBlockPos()
                : NexusLayout.position(root.getBlockPos(), root.facing(), missing);
        counter(16, pos.getX());
        counter(18, pos.getY());
        counter(20, pos.getZ());
        data.set(22, missing == null ? 0 : missing.kind().ordinal());
        data.set(23, root.inspection().correct());
        data.set(29, root.commissioning() ? 1 : 0);
        // Flags whether assembly could start now: the structure is valid, assembly is not
        // finished, and at least 512 energy is stored.
        data.set(28, root.validStructure() && root.assembly() < NexusLayout.ASSEMBLY_TICKS
                && root.energy().stored() >= NexusLayout.ASSEMBLY_COST ? 1 : 0);
        counter(100, root.getBlockPos().getX());
        counter(102, root.getBlockPos().getY());
        counter(104, root.getBlockPos().getZ());
        data.set(107, NexusBlockEntity.kindIndex(root.currentKind()));
        // Facing is coded 0-3 as north, east, south and west, and any other direction is sent as
        // 0. cellPosition decodes the same table.
        data.set(106, switch (root.facing()) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        });
        catalogue.refresh(false);
        data.set(108, catalogue.locals() ? 1 : 0);
        data.set(109, catalogue.connected());
        data.set(110, catalogue.online());
        counter(111, catalogue.total());
        data.set(113, catalogue.page());
        data.set(114, catalogue.pages());
        data.set(115, catalogue.localCount());
        data.set(116, catalogue.status());
        // The job location is its current step's position, or the job source when it has no
        // current step, or the root position when idle.
        BlockPos source = job == null ? root.getBlockPos()
                : job.currentStep() == null ? job.source : job.currentStep().pos();
        data.set(117, job == null ? 0 : MachinePatternCatalogue.source(root, source));
        counter(118, source.getX());
        counter(120, source.getY());
        counter(122, source.getZ());
        // Only in guide mode are the 60 cells of the selected layer graded into slot 40 + z*15 +
        // x. cellStatus can clear a stale part owner while doing so.
        if (guide) {
            for (int z = 0; z < NexusLayout.DEPTH; z++)
                for (int x = 0; x < NexusLayout.WIDTH; x++)
                    data.set(40 + z * NexusLayout.WIDTH + x, NexusStructure
                            .cellStatus(root, new NexusLayout.Cell(x, layer, z, NexusLayout.kind(x, layer, z))));
        }
    }

    public boolean localPatterns() {
        return value(108) != 0;
    }
    public int networkPatterns() {
        return counter(111);
    }

    /**
     * Client side: rebuilds a guide cell's world position on the synced layer from the synced root
     * position and facing.
     */
    public BlockPos cellPosition(int x, int z) {
        var facing = switch (value(106)) {
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            default -> Direction.NORTH;
        };
        return NexusLayout.position(new BlockPos(counter(100), counter(102), counter(104)), facing,
                new NexusLayout.Cell(x, layer(), z, NexusLayout.kind(x, layer(), z)));
    }

    @Override
    public boolean stillValid(Player p) {
        return root == null || root.stillValid(p);
    }

    @Override
    public void broadcastChanges() {
        // The refresh runs before the parent sends changes, so each broadcast carries fresh
        // values.
        refresh();
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player p, int id) {
        // Buttons: 0 starts assembly, 1 toggles the guide, 2 and 3 step the layer within 0-6, 4
        // toggles the catalogue source, and 5 and 6 change page; unknown ids fail.
        if (!owner(p))
            return false;
        boolean ok = true;
        switch (id) {
            case 0 -> ok = root.startAssembly();
            case 1 -> guide = !guide;
            case 2 -> layer = Math.max(0, layer - 1);
            case 3 -> layer = Math.min(NexusLayout.HEIGHT - 1, layer + 1);
            case 4 -> ok = catalogue.toggle();
            case 5 -> ok = catalogue.page(-1);
            case 6 -> ok = catalogue.page(1);
            default -> ok = false;
        }
        // Refreshes and sends at once so the client sees the result of the click without waiting
        // for the regular broadcast.
        refresh();
        super.broadcastChanges();
        return ok;
    }

    public boolean cancel(Player p, long id) {
        // Only the first queued job can be cancelled, and only if the id matches, so a request
        // built from stale client data does nothing.
        if (owner(p) && !root.jobs().isEmpty() && root.jobs().getFirst().id == id) {
            var ok = root.cancel(id);
            broadcastChanges();
            return ok;
        }
        return false;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player p) {
        // Ignores clicks on catalogue icons, on pattern slots while they are hidden, and in guide
        // mode on all item and module slots. Negative ids, such as clicks outside the window,
        // still reach the parent.
        if (slotId >= 65 || (slotId >= 0 && slotId < 16 && !localPatterns()) || (guide()
                && ((slotId >= 0 && slotId < 26) || (slotId >= 62 && slotId < 65))))
            return;
        super.clicked(slotId, button, input, p);
    }

    @Override
    public boolean canDragTo(Slot s) {
        // Fake and hidden slots are kept out of drag spreading and double-click collection.
        return !s.isFake() && s.isActive() && super.canDragTo(s);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack s, Slot slot) {
        return !slot.isFake() && slot.isActive() && super.canTakeItemForPickAll(s, slot);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size())
            return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (slot.isFake() || !slot.isActive()
                || !slot.hasItem() || !slot.mayPickup(p))
            return ItemStack.EMPTY;
        var s = slot.getItem();
        var original = s.copy();
        boolean moved = false;
        // From the player inventory, patterns go to the grid if it is shown and module items to
        // their matching slot. Anything else moves between the main rows and the hotbar.
        if (index >= 26 && index < 62) {
            if (Autocrafting.pattern(s) != null && localPatterns())
                moved = moveItemStackTo(s, 0, 16, false);
            else {
                for (int i = 0; i < 3; i++)
                    if (s.is(NexusBlocks.module(i)))
                        moved = moveItemStackTo(s, 62 + i, 63 + i, false);
                if (!moved)
                    moved = moveItemStackTo(s, index < 53 ? 53 : 26, index < 53 ? 62 : 53, false);
            }
        } else
            moved = moveItemStackTo(s, 26, 62, true);
        if (!moved)
            return ItemStack.EMPTY;
        // The slot is cleared when everything moved; otherwise it is only marked changed.
        if (s.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        slot.onTake(p, s);
        return original;
    }
}
