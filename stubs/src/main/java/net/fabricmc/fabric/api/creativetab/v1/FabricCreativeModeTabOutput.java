// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A tab's entries while they are modified: accepted stacks go at the end of both lists. */
public final class FabricCreativeModeTabOutput {
    private final List<ItemStack> displayStacks;
    private final List<ItemStack> searchTabStacks;

    /** Works on the given mutable lists of the tab being built. */
    public FabricCreativeModeTabOutput(List<ItemStack> displayStacks, List<ItemStack> searchTabStacks) {
        this.displayStacks = displayStacks;
        this.searchTabStacks = searchTabStacks;
    }

    public void accept(ItemStack stack) {
        displayStacks.add(stack);
        searchTabStacks.add(stack.copy());
    }

    public void accept(ItemLike item) { accept(new ItemStack(item)); }

    public List<ItemStack> getDisplayStacks() { return displayStacks; }

    public List<ItemStack> getSearchTabStacks() { return searchTabStacks; }
}
