// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

/**
 * The screen of a client menu: an imageWidth x imageHeight panel centred on the screen at leftPos/topPos.
 * Each tick runs containerTick; Escape or the inventory key (E, HID 8) closes it unless a widget takes the key;
 * clicks no widget takes go to the slots.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    public static final int INVENTORY_KEY = 8;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;
    protected int titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY;
    protected Slot hoveredSlot;
    protected boolean isQuickCrafting;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) { this(menu, inventory, title, 176, 166); }

    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override public void tick() { containerTick(); }

    protected void containerTick() { }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            extractSlot(graphics, slot, mouseX, mouseY);
            if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) hoveredSlot = slot;
        }
        extractLabels(graphics, mouseX, mouseY);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Draws nothing here; Minecraft draws the slot's item and its count.
     */
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) { }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) { }

    /** Shows the hovered slot's item tooltip. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (hoveredSlot == null || !hoveredSlot.hasItem() || !menu.getCarried().isEmpty()) return;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (Component line : getTooltipFromContainerItem(hoveredSlot.getItem())) lines.addAll(font.split(line, Integer.MAX_VALUE));
        graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
    }

    /** The item's name, its own hover text, then what ItemTooltipCallback listeners add. */
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        return lines;
    }

    /**
     * A press no widget takes goes to the slot under the mouse: the left button (1) picks up or places,
     * the right button (3) halves, with shift held it quick-moves.
     */
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() != MouseButtonEvent.LEFT && event.button() != MouseButtonEvent.RIGHT) return false;
        // A click that hits no slot is dropped here. Minecraft throws the carried stack when the
        // click lands outside the panel, and also handles the middle button, double-click
        // collecting and drag splitting.
        for (Slot slot : menu.slots) {
            if (!slot.isActive() || !isHovering(slot.x, slot.y, 16, 16, event.x(), event.y())) continue;
            minecraft.gameMode.handleContainerInput(menu.containerId, slot.index, event.button() == MouseButtonEvent.RIGHT ? 1 : 0,
                    event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
            return true;
        }
        return false;
    }

    /** Whether the mouse is inside the rectangle given relative to the panel. */
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relativeX = mouseX - leftPos, relativeY = mouseY - topPos;
        return relativeX >= x && relativeX < x + width && relativeY >= y && relativeY < y + height;
    }

    @Override public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        // The key is fixed to HID 8 here; Minecraft reads the player's inventory key binding, and
        // also handles hotbar number keys and the drop key.
        if (event.key() != INVENTORY_KEY) return false;
        onClose();
        return true;
    }

    /** Leaving the screen closes the menu on both sides. */
    @Override public void removed() {
        // Minecraft closes the container from onClose and only runs the menu's removed here; this
        // stub closes it whenever the screen is replaced.
        if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.closeContainer();
    }
}
