/*
 * Client screen for the assembler menu, which draws machine state from synced menu values and
 * sends button clicks back to the server. Buttons send fixed ids 100–102 through
 * handleInventoryButtonClick, while cancel sends a CraftingActionPayload instead. update() runs on
 * init and on every container tick, setting button labels, visibility and enabled state from the
 * menu. The background draws panels, tinted slots, and energy and progress bars. Labels and
 * tooltips switch between a local-pattern view and a paged network view according to
 * menu.localPatterns().
 */
package pt.renrovel.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.crafting.AssemblerBlockEntity;
import pt.renrovel.crafting.AssemblerMenu;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.crafting.CraftingActionPayload;
import pt.renrovel.crafting.CraftingTerminalMenu;

public final class AssemblerScreen extends AbstractContainerScreen<AssemblerMenu> {
    private QuantumLinkButton cancel;
    private QuantumLinkButton locals;
    private QuantumLinkButton previous;
    private QuantumLinkButton next;
    private final CompactTooltips help = new CompactTooltips();

    public AssemblerScreen(AssemblerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 344, 232);
    }

    /**
     * In local-pattern mode the first four slots are drawn by PatternPreview, and the default slot
     * drawing is skipped only when that call returns true; this does not happen during a
     * quick-craft drag.
     */
    @Override protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        if (!isQuickCrafting && menu.localPatterns() && slot.index < 4
                && PatternPreview.extractLocal(graphics, font, slot, slot.x + slot.y * imageWidth)) return;
        super.extractSlot(graphics, slot, mouseX, mouseY);
    }

    /**
     * Prefixes every key with the pattern-network translation namespace and passes the format
     * arguments through.
     */
    private Component tr(String key, Object... arguments) {
        return Component.translatable("gui.renrovel.pattern_network." + key, arguments);
    }

    /**
     * Without a client game mode no click is sent.
     */
    private void action(int id) {
        if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * update() is called right after the buttons are created so their state is correct before the
     * first tick.
     */
    @Override protected void init() {
        super.init();
        locals = addRenderableWidget(new QuantumLinkButton(leftPos + 8, topPos + 20, 160, 14, tr("locals"), () -> action(100)));
        previous = addRenderableWidget(new QuantumLinkButton(leftPos + 12, topPos + 116, 18, 14, Component.literal("<"), () -> action(101)));
        next = addRenderableWidget(new QuantumLinkButton(leftPos + 78, topPos + 116, 18, 14, Component.literal(">"), () -> action(102)));
        cancel = addRenderableWidget(new QuantumLinkButton(leftPos + 194, topPos + 210, 136, 14,
                Component.translatable("gui.renrovel.crafting.cancel"), this::cancelCurrent));
        update();
    }

    /**
     * The payload carries this container id, the CANCEL action and the current job id, so the
     * cancel targets the job the menu is showing.
     */
    public void cancelCurrent() {
        ClientPlayNetworking.send(new CraftingActionPayload(menu.containerId, 0, CraftingTerminalMenu.CANCEL, 0, menu.jobId()));
    }

    /**
     * value(22) acts as a zero-based page index and value(23) as the page count. For example, with
     * index 0 of 3, previous is off and next is on; at index 2, next turns off.
     */
    private void update() {
        cancel.active = menu.jobs() > 0;
        locals.setMessage(tr(menu.localPatterns() ? "network" : "locals"));
        locals.selected = menu.localPatterns();
        // The page buttons are hidden in local mode, where paging has no display.
        previous.visible = next.visible = !menu.localPatterns();
        previous.active = menu.value(22) > 0;
        next.active = menu.value(22) + 1 < menu.value(23);
    }

    @Override protected void containerTick() {
        super.containerTick();
        update();
    }

    /**
     * Fills the panel first, then outlines it, so the outline stays on top.
     */
    private void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF0A1925);
        graphics.outline(x, y, width, height, 0xFF355C70);
    }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractBackground(graphics, mouseX, mouseY, partial);
        int x = leftPos;
        int y = topPos;
        MachinePanels.frame(graphics, "assembler", x, y, imageWidth, imageHeight);
        panel(graphics, x + 6, y + 37, 96, 94);
        panel(graphics, x + 106, y + 37, 62, 94);
        panel(graphics, x + 170, y + 78, 166, 54);
        panel(graphics, x + 188, y + 145, 148, 83);
        panel(graphics, x + 5, y + 137, 170, 91);
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) continue;
            int slotX = x + slot.x;
            int slotY = y + slot.y;
            // Slots with an index of 50 or more are tinted purple and the rest blue-grey; inactive
            // slots were already skipped and get no frame.
            MachinePanels.slot(graphics, slotX, slotY,
                    slot.index >= 50 ? 0xFFA881E2 : 0xFF416678);
        }
        graphics.fill(x + 174, y + 23, x + 330, y + 28, 0xFF06131D);
        // Bar width is energy × 154 / CAPACITY, with the multiply done first so integer division
        // does not lose the fraction; half capacity gives 77 pixels.
        graphics.fill(x + 175, y + 24, x + 175 + menu.energy() * 154 / AssemblerBlockEntity.CAPACITY,
                y + 27, 0xFF4CE3DF);
        graphics.fill(x + 174, y + 65, x + 330, y + 69, 0xFF07121C);
        // Same scaling for crafting progress against DURATION.
        graphics.fill(x + 175, y + 66, x + 175 + menu.progress() * 154 / AssemblerBlockEntity.DURATION,
                y + 68, 0xFFB78BFF);
    }

    private void text(GuiGraphicsExtractor graphics, Component component, int x, int y, int colour) {
        // Text is clipped to end at x = 330 in screen-local coordinates; a start past 330 gives a
        // width of 0.
        ConsoleText.line(graphics, font, component, x, y, Math.max(0, 330 - x), colour);
    }

    private void wrap(GuiGraphicsExtractor graphics, Component component, int x, int y,
                      int width, int end, int colour) {
        // The available height is end − y, so end is the bottom edge in the same coordinates as y.
        ConsoleText.wrap(graphics, font, component, x, y, width, end - y, colour);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        text(graphics, title, 10, 6, 0xFFDEEDF4);
        text(graphics, Component.translatable("container.inventory"), 12, 139, 0xFF99B3C4);
        text(graphics, Component.literal(menu.energy() + " QF"), 174, 33, 0xFF4CE3DF);
        text(graphics, Component.translatable("gui.renrovel.crafting.progress",
                menu.produced(), menu.requested(), menu.jobs()), 174, 48, 0xFFDEEDF4);
        text(graphics, Component.translatable("gui.renrovel.crafting.buffer"), 174, 80, 0xFFB78BFF);
        if (menu.localPatterns()) {
            wrap(graphics, tr("local_hint"), 110, 46, 54, 116, 0xFFA8BED0);
            text(graphics, tr("local_count", menu.value(25)), 12, 108, 0xFFB78BFF);
        } else {
            wrap(graphics, tr("catalogue", menu.networkPatterns()), 110, 46, 54, 66, 0xFFB78BFF);
            wrap(graphics, tr("libraries", menu.value(19), menu.value(18)), 110, 81, 54, 111, 0xFF91B6C5);
            // Shows the page as one-based index over count, with the count floored at 1, so an
            // empty catalogue reads "1/1".
            graphics.centeredText(font, Component.literal((menu.value(22) + 1) + "/"
                    + Math.max(1, menu.value(23))), 54, 119, 0xFF4CE3DF);
        }
        wrap(graphics, Component.translatable("gui.renrovel.crafting.state." + menu.status()),
                194, 153, 136, 173, 0xFF4CE3DF);
        text(graphics, Component.literal(menu.operationsDone() + " / " + menu.operationsTotal()),
                194, 176, 0xFFC9DFEA);
        // value(27) selects the suffix of the origin translation key shown inside the source line.
        text(graphics, tr("source", tr("origin." + menu.value(27))), 194, 190, 0xFFB78BFF);
    }

    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (locals.isMouseOver(mouseX, mouseY)) {
            help.show("locals", graphics, font, tr("locals_short"), tr("workflow"), mouseX, mouseY);
        } else if (isHovering(194, 188, 136, 14, mouseX, mouseY) && menu.jobs() > 0) {
            // Each coordinate arrives as two menu values: a low 16-bit half and a high half that
            // is shifted left 16 and ORed in. For example, 0x0010 and 0x0001 give 65552. The hover
            // box covers the source line drawn at y 190.
            int x = menu.value(28) | menu.value(29) << 16;
            int y = menu.value(30) | menu.value(31) << 16;
            int z = menu.value(32) | menu.value(33) << 16;
            graphics.setTooltipForNextFrame(font,
                    net.minecraft.network.chat.Component.literal("X " + x + " · Y " + y + " · Z " + z),
                    mouseX, mouseY);
        } else {
            // Clearing the compact help whenever the locals button is not hovered stops its
            // tooltip state from carrying over.
            help.reset();
            // The pattern tooltip is re-split to 210 pixels per line, only with an empty cursor,
            // in local mode, over one of the first four slots holding a pattern.
            if (menu.getCarried().isEmpty() && menu.localPatterns()
                    && hoveredSlot != null && hoveredSlot.index < 4
                    && Autocrafting.pattern(hoveredSlot.getItem()) != null) {
                graphics.setTooltipForNextFrame(font, getTooltipFromContainerItem(hoveredSlot.getItem()).stream()
                        .flatMap(line -> font.split(line, 210).stream()).toList(), mouseX, mouseY);
            } else super.extractTooltip(graphics, mouseX, mouseY);
        }
    }

}
