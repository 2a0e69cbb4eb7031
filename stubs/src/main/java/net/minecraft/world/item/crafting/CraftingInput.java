// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid with its empty outer rows and columns trimmed away (row-major items). */
public final class CraftingInput {
    private final int width, height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width; this.height = height; this.items = items;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            if (items.get(x + y * width).isEmpty()) continue;
            left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y);
        }
        List<ItemStack> trimmed = new ArrayList<>();
        for (int y = top; y <= bottom; y++) for (int x = left; x <= right; x++) trimmed.add(items.get(x + y * width));
        return right < 0 ? new CraftingInput(0, 0, List.of()) : new CraftingInput(right - left + 1, bottom - top + 1, trimmed);
    }

    public int width() { return width; }
    public int height() { return height; }
    public int size() { return items.size(); }
    public ItemStack getItem(int x, int y) { return items.get(x + y * width); }
    public List<ItemStack> items() { return items; }
}
