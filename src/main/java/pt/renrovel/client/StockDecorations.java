/*
 * Draws slot previews for stocked items and fluids whose stored amount is not reflected by the
 * stack's own count. Both draw methods render the item at the slot position, overlay a shortened
 * amount as the count text, and return true only when they drew something. `compact` shortens
 * numbers by thousands with a unit letter.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.fluid.FluidNetwork;
import pt.renrovel.menu.StockPreview;

/** Draws stock amounts that exceed a slot stack's own count. */
final class StockDecorations {
    /**
     * Renders the slot item with a compact stock amount. Returns false when the
     * stack's own count already covers the stock amount.
     */
    static boolean draw(GuiGraphicsExtractor graphics, Font font, Slot slot) {
        ItemStack stack = slot.getItem();
        long amount = StockPreview.amount(stack);
        // Equal counts also return false. For example, a stock of 64 on a 64-stack draws nothing
        // here.
        if (amount <= stack.getCount()) return false;
        graphics.fakeItem(stack, slot.x, slot.y, slot.x + (slot.y * 313));
        graphics.itemDecorations(font, stack, slot.x, slot.y, compact(amount));
        return true;
    }

    static Component count(long amount) {
        return Component.translatable("gui.renrovel.storage.stock_count", Long.toString(amount));
    }

    static boolean drawFluid(GuiGraphicsExtractor graphics, Font font, Slot slot) {
        ItemStack stack = slot.getItem();
        FluidNetwork.Entry fluid = StockPreview.fluid(stack);
        if (fluid == null) return false;
        graphics.fakeItem(stack, slot.x, slot.y, slot.x + (slot.y * 313));
        // Fluid amounts are divided by 81 000 per bucket, so 243 000 shows "3B". Anything under
        // one bucket shows "<1B" instead of "0B".
        long buckets = fluid.amount() / 81_000L;
        graphics.itemDecorations(font, stack, slot.x, slot.y, buckets == 0L ? "<1B" : compact(buckets) + "B");
        return true;
    }

    /**
     * Dividing by 1 000 truncates at each step: 1 234 567 becomes 1 234, then 1, giving "1M". Even
     * `Long.MAX_VALUE` needs only six divisions, so the index stays within the seven units.
     * Negative amounts are returned unscaled.
     */
    private static String compact(long amount) {
        String[] units = {"", "k", "M", "G", "T", "P", "E"};
        int index = 0;
        while (amount >= 1_000) {
            amount /= 1_000;
            index++;
        }
        return amount + units[index];
    }

    private StockDecorations() { }
}
