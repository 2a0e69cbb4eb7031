/*
 * Container menu for the echo controller: 16 machine slots followed by the player's 36 inventory
 * slots, 52 in all. On the server it wraps the block entity as both container and data source. On
 * the client root is null, so a blank 16-slot container and 30 data slots are filled by
 * synchronization, and slot checks read those data values. Buttons reach the block entity only on
 * the server. quickMoveStack sorts shift-clicked items by type into the matching machine slot.
 */
package pt.renrovel.echo;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.SampleExpansion;
import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkMenu;

public final class EchoMenu extends AbstractContainerMenu {
    public static final int MACHINE_SLOTS = 16;

    private final EchoBlockEntity root;
    private final Inventory inventory;
    private final Container items;
    private final ContainerData data;

    /**
     * Client-side constructor used by the menu type; root stays null.
     */
    public EchoMenu(int id, Inventory inventory) {
        this(id, inventory, null);
    }

    public EchoMenu(int id, Inventory inventory, EchoBlockEntity root) {
        super(EchoBlocks.MENU, id);
        this.root = root;
        this.inventory = inventory;
        // These fallbacks keep every slot and data lookup valid on the client, where no block
        // entity is attached.
        this.items = root == null ? new SimpleContainer(MACHINE_SLOTS) : root;
        this.data = root == null ? new SimpleContainerData(30) : root.menuData();

        // Slot 0 accepts only items that EchoProfile.feed approves.
        addSlot(new Slot(items, 0, 16, 43) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return EchoProfile.feed(stack);
            }
        });

        addSample(1, 0);
        for (int index = 2; index < 11; index++) {
            // Output slots 2 to 10 form a 3 by 3 grid and refuse placement. For index 7, offset 5
            // gives column 2 and row 1, which is x 146 and y 61.
            addSlot(new Slot(items, index, 110 + ((index - 2) % 3) * 18, 43 + ((index - 2) / 3) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
        addSlot(new Slot(items, 11, 16, 100) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE
                        && items.canPlaceItem(11, stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                // On the client, removal is refused only when data slot 17 equals the capacity
                // upgrade's id and energy is above 128,000. The server asks the block entity.
                return root == null
                        ? value(17) != MachineUpgrade.CAPACITY.id() || energy() <= 128_000
                        : root.canRemoveModule();
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Channels 1 to 3 use the container indices in EchoBlockEntity.SAMPLES; channel 0 took
        // index 1 above.
        for (int channel = 1; channel < 4; channel++) {
            addSample(EchoBlockEntity.SAMPLES[channel], channel);
        }
        addSlot(new Slot(items, 15, 56, 100) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                // An expansion needs a positive tier. On the client, unlocks must also confirm
                // that no higher channel holds a sample.
                return SampleExpansion.tier(stack) > 0 && (root == null
                        ? unlocks(SampleExpansion.tier(stack))
                        : root.canChangeExpansion(stack));
            }

            @Override
            public boolean mayPickup(Player player) {
                // On the client, removing the expansion requires the channel 1 to 3 samples to be
                // empty.
                return root == null ? unlocks(0) : root.canChangeExpansion(ItemStack.EMPTY);
            }
        });

        addStandardInventorySlots(inventory, 8, 150);
        addDataSlots(data);
    }

    private boolean unlocks(int tier) {
        // Example: tier 1 requires the channel 2 and 3 samples to be empty, while tier 3 checks
        // nothing and returns true.
        for (int higher = tier + 1; higher < 4; higher++) {
            if (!items.getItem(EchoBlockEntity.SAMPLES[higher]).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void addSample(int index, int channel) {
        // Sample slots form a 2 by 2 grid: channel 0 at (56, 43), 1 at (74, 43), 2 at (56, 61) and
        // 3 at (74, 61).
        addSlot(new Slot(items, index, 56 + (channel % 2) * 18, 43 + (channel / 2) * 18) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                // The server defers to the block entity. The client requires data slot 19 to be
                // zero, the channel to be below data slot 28, and uniqueSample to accept the
                // stack.
                return root != null
                        ? root.canPlaceItem(this.index, stack)
                        : value(19) == 0
                                && channel < value(28)
                                && EchoBlockEntity.uniqueSample(items, this.index, stack);
            }

            @Override
            public boolean mayPickup(Player player) {
                return value(19) == 0;
            }
        });
    }

    public EntityType<?> selectedType() {
        // Data slot 8 stores the channel plus one, so 0 means nothing is selected and a value of 2
        // picks SAMPLES[1].
        int channel = value(8) - 1;
        return channel < 0 || channel >= EchoBlockEntity.SAMPLES.length
                ? null
                : EchoTarget.sampleType(items.getItem(EchoBlockEntity.SAMPLES[channel]));
    }

    public int value(int index) {
        // Data slots travel as 16-bit values, so the mask drops sign extension; a synced -1 reads
        // as 65535.
        return data.get(index) & 0xffff;
    }

    public int integer(int index) {
        // Two slots make one int, low half first. For example, 70000 is stored as 4464 and 1, and
        // 4464 | 1 << 16 gives 70000 again.
        return value(index) | value(index + 1) << 16;
    }

    public int energy() {
        return integer(0);
    }

    public int capacity() {
        return integer(2);
    }

    /**
     * Identity comparison, so only a menu opened on this exact block entity matches.
     */
    public boolean references(EchoBlockEntity target) {
        return root == target;
    }

    @Override
    public boolean stillValid(Player player) {
        return root == null || root.stillValid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int action) {
        // Rejects clicks on the client copy, from a player other than the inventory's owner, or
        // for a menu the player no longer has open or may no longer use.
        if (root == null
                || player != inventory.player
                || player.containerMenu != this
                || !stillValid(player)) {
            return false;
        }
        // Action ids from MachineItemLink.FIRST_ACTION upward belong to the machine link handler.
        if (action >= MachineItemLink.FIRST_ACTION) {
            return MachineLinkMenu.action(this, inventory, root, player, action);
        }
        boolean clicked = switch (action) {
            case 0 -> root.startAssembly();
            case 1 -> root.toggle();
            case 2 -> root.cancelBatch();
            default -> false;
        };
        // Pushes the changed state to the client right after a successful action.
        if (clicked) {
            broadcastChanges();
        }
        return clicked;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // 52 is 16 machine slots plus 36 player slots; any other index is out of range.
        if (index < 0 || index >= 52) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        boolean moved = false;
        // Stacks taken from the machine go into the player inventory, filled from the last slot
        // backward.
        if (index < MACHINE_SLOTS) {
            moved = moveItemStackTo(stack, MACHINE_SLOTS, 52, true);
        } else if (SampleExpansion.tier(stack) > 0) {
            moved = moveItemStackTo(stack, 15, 16, false);
        } else if (EchoProfile.feed(stack)) {
            moved = moveItemStackTo(stack, 0, 1, false);
        } else if (EchoTarget.sampleType(stack) != null) {
            // Tries each sample slot in channel order and stops at the first that takes the stack.
            for (int sample : EchoBlockEntity.SAMPLES) {
                if (moveItemStackTo(stack, sample, sample + 1, false)) {
                    moved = true;
                    break;
                }
            }
        } else if (MachineUpgrades.fromStack(stack) != MachineUpgrade.NONE) {
            moved = moveItemStackTo(stack, 11, 12, false);
        } else {
            // Unmatched items move between the main inventory (16 to 42) and the hotbar (43 to
            // 51).
            moved = moveItemStackTo(stack, index < 43 ? 43 : MACHINE_SLOTS, index < 43 ? 52 : 43, false);
        }
        // Returning EMPTY tells the caller nothing moved, ending the shift-click transfer.
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return result;
    }
}
