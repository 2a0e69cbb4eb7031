/*
 * Serves as the container menu for a fluid node on both sides. The server constructor wraps the
 * block entity and its ContainerData; the client constructor has no entity and uses a blank data
 * array of the same size. Getters decode the synced data slots into fluid id, amounts, energy,
 * kind, status, pump and tank values. Button clicks are checked against the node and player before
 * changing the node, and shift-clicks only shuffle stacks within the player's own slots.
 */
package pt.renrovel.fluid;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public final class FluidNodeMenu extends AbstractContainerMenu {
    /**
     * Getters read indices 0 to 19: fluid id at 0, amount at 1–4, capacity at 5–8, then single
     * values at 9–19.
     */
    public static final int DATA_COUNT = 21;

    private final FluidNodeBlockEntity node;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    private final Inventory inventory;

    public FluidNodeMenu(int id, Inventory inventory) {
        // Client-side constructor: node stays null, so stillValid always passes and
        // clickMenuButton always returns false here.
        this(id, inventory, null, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
    }

    public FluidNodeMenu(int id, Inventory inventory, FluidNodeBlockEntity node,
                         ContainerData data, ContainerLevelAccess access) {
        super(QuantumFluids.MENU, id);
        this.node = node;
        this.data = data;
        this.access = access;
        this.inventory = inventory;
        // Throws if the supplied data has fewer than DATA_COUNT slots.
        checkContainerDataCount(data, DATA_COUNT);
        // Adds the 36 player slots: menu indices 0–26 are the main inventory and 27–35 the hotbar,
        // as quickMoveStack assumes.
        addStandardInventorySlots(inventory, 8, 150);
        // Data slots are synced as 16-bit values, which is why the getters mask with 0xFFFF and
        // split longs across four slots.
        addDataSlots(data);
    }

    // Rebuilds a non-negative 64-bit value from four consecutive 16-bit data slots
    private long word(int at) {
        long result = 0L;
        // Slot at+i supplies bits 16*i upward, for example slot values 0x0000, 0x0001, 0, 0 give
        // 65536. Masking stops negative shorts from sign-extending, and the final max turns a set
        // top bit into 0.
        for (int i = 0; i < 4; i++) result |= (long) (data.get(at + i) & 0xFFFF) << (16 * i);
        return Math.max(0L, result);
    }

    public long amount() { return word(1); }
    /**
     * Never below 1, so it cannot be zero when used as a divisor.
     */
    public long capacity() { return Math.max(1L, word(5)); }
    public int energy() { return data.get(9) & 0xFFFF; }
    /**
     * Kind is clamped to the four enum ordinals and status to 0..8, so out-of-range data cannot
     * index past them.
     */
    public int kind() { return Math.clamp(data.get(10), 0, 3); }
    public int status() { return Math.clamp(data.get(11), 0, 8); }
    public int flow() { return Math.max(0, data.get(12)); }
    public boolean enabled() { return data.get(13) != 0; }
    public boolean creativeTank() { return kind() == FluidNodeBlock.Kind.CREATIVE_TANK.ordinal(); }
    public int mode() { return data.get(14) & 0xFFFF; }

    public int tankWidth() { return Math.max(1, data.get(15)); }
    public int tankDepth() { return Math.max(1, data.get(16)); }
    public int tankHeight() { return Math.max(1, data.get(17)); }
    public int tankCells() { return Math.max(1, data.get(18)); }
    public int tankStatus() { return data.get(19); }

    /**
     * The masked value is looked up as a numeric id in the fluid registry.
     */
    public Fluid fluid() { return BuiltInRegistries.FLUID.byId(data.get(0) & 0xFFFF); }

    @Override
    public boolean stillValid(Player player) {
        return node == null || node.valid(player);
    }

    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Rejects clicks from anyone but this menu's owner, from a menu the player no longer has
        // open, or once the node is no longer valid for them.
        if (node == null || player != inventory.player
                || player.containerMenu != this || !node.valid(player)) return false;
        // Button 2 clears a creative tank's fluid for building players. Without building rights it
        // falls through to the pump check and returns false.
        if (creativeTank() && button == 2 && player.getAbilities().mayBuild) {
            node.selectCreativeFluid(FluidVariant.blank());
            broadcastChanges();
            return true;
        }
        if (node.kind() != FluidNodeBlock.Kind.PUMP) return false;
        if (button == 1) {
            // 1 - mode flips 0 to 1 and 1 to 0, and changes are broadcast only when the node
            // reports one.
            boolean changed = node.setPumpMode(1 - node.pumpMode());
            if (changed) broadcastChanges();
            return changed;
        }
        // Button 0 toggles enabled; any other button number is refused.
        if (button != 0) return false;
        node.setEnabled(!node.enabled());
        broadcastChanges();
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click sends main inventory (0–26) to the hotbar (27–35) and hotbar to main
        // inventory. Returning EMPTY ends the game's repeated move attempts.
        if (index < 0 || index >= 36) return ItemStack.EMPTY; // only player slots
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (!moveItemStackTo(stack, index < 27 ? 27 : 0, index < 27 ? 36 : 27, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack empties the slot; a partial move only marks it changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

}
