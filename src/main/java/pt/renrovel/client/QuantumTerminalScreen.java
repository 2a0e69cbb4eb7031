/*
 * Client screen for the storage terminal menu: a 9×6 grid of network slots (menu slots 0–53) drawn
 * at GRID_X/GRID_Y, plus a sidebar with search, paging, crafting and a fluid/item toggle. Sidebar
 * buttons go to the server as inventory button clicks 0–4. Every search edit sends a
 * TerminalSearchPayload that also carries the registry ids of items whose names match. Grid clicks
 * bypass vanilla slot handling and send a TerminalActionPayload tagged with the menu's view
 * revision. Status, paging, energy and mode are read from the menu each tick and frame, and status
 * 3 is the only state that enables actions.
 */
package pt.renrovel.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.block.QuantumTerminalBlockEntity;
import pt.renrovel.fluid.FluidNetwork;
import pt.renrovel.menu.QuantumTerminalMenu;
import pt.renrovel.menu.StockPreview;
import pt.renrovel.network.TerminalActionPayload;
import pt.renrovel.network.TerminalSearchPayload;
import pt.renrovel.portable.PortableData;
import pt.renrovel.portable.PortableTerminals;

/**
 * Remote menus get the holographic frame and a sidebar showing the portable terminal's mode,
 * binding, health and hunger, where a block-bound terminal shows static instructions.
 */
public final class QuantumTerminalScreen extends AbstractContainerScreen<QuantumTerminalMenu> {
    /**
     * Grid origin relative to leftPos/topPos; networkIndex and the background separator both
     * measure from it.
     */
    public static final int GRID_X = 8;
    public static final int GRID_Y = 24;
    public static final int SIDEBAR_X = 180;
    private static final int SIDEBAR_WIDTH = 96;
    private static final int TEXT = 0xFFE1E8EF;
    private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF;
    private static final int WARNING = 0xFFE7B679;

    private EditBox searchBox;
    private Button previousButton;
    private Button nextButton;
    private Button craftingButton;
    private QuantumLinkButton fluidsButton;
    /**
     * Set when a press lands on the grid, so the following drag and release are swallowed instead
     * of reaching the container's own slot-drag handling.
     */
    private boolean networkMouseDown;

    public QuantumTerminalScreen(QuantumTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 284, 232);
    }

    @Override
    protected void init() {
        // init runs again whenever the screen is rebuilt, so the old box's text is read before
        // super.init() discards the widgets.
        String previousQuery = searchBox == null ? "" : searchBox.getValue();
        super.init();
        searchBox = new EditBox(font, leftPos + SIDEBAR_X, topPos + 44, SIDEBAR_WIDTH, 18,
                Component.translatable("gui.renrovel.terminal.search"));
        searchBox.setMaxLength(TerminalSearchPayload.MAX_QUERY);
        // The value is restored before the responder is attached, so restoring it does not send a
        // search packet.
        searchBox.setValue(previousQuery);
        searchBox.setCanLoseFocus(true);
        // Item names are localized on the client, so the matching ids are computed here and sent
        // along with the raw text on every edit.
        searchBox.setResponder(value -> ClientPlayNetworking.send(new TerminalSearchPayload(
                menu.containerId,
                value,
                localizedItemIds(value))));
        addRenderableWidget(searchBox);
        // Button ids sent to the menu: 0 previous page, 1 next page, 2 crafting, 3 the "*" button
        // (remote only), 4 fluid toggle.
        previousButton = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
        }).bounds(leftPos + SIDEBAR_X, topPos + 102, 18, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.renrovel.terminal.previous"))).build());
        nextButton = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 1);
        }).bounds(leftPos + SIDEBAR_X + SIDEBAR_WIDTH - 18, topPos + 102, 18, 16)
                .tooltip(Tooltip.create(Component.translatable("gui.renrovel.terminal.next"))).build());
        craftingButton = addRenderableWidget(Button.builder(Component.translatable("gui.renrovel.crafting.open"), button -> {
            if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 2);
        }).bounds(leftPos + SIDEBAR_X, topPos + 208, SIDEBAR_WIDTH, 16).build());
        if (menu.remote()) {
            addRenderableWidget(new QuantumLinkButton(leftPos + imageWidth - 16, topPos + 3, 12, 12,
                    Component.literal("*"),
                    () -> {
                        if (minecraft.gameMode != null) {
                            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 3);
                        }
                    }));
        }
        fluidsButton = addRenderableWidget(new QuantumLinkButton(leftPos + SIDEBAR_X, topPos + 119,
                SIDEBAR_WIDTH, 15, Component.empty(), () -> {
                    if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 4);
                }));
        // Must run after fluidsButton and craftingButton exist, because it writes to both.
        updatePageButtons();
    }

    /**
     * Scans the item registry for items whose default display name contains the trimmed,
     * lower-cased query; e.g. " Iron " becomes "iron". The scan stops after 8192 items or 4096
     * matches, skips ids outside 0–8191, returns an empty list for a blank query and returns an
     * immutable copy.
     */
    public static List<Integer> localizedItemIds(String value) {
        String query = value.strip().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return List.of();
        ArrayList<Integer> matches = new ArrayList<>();
        int visited = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (++visited > 8192 || matches.size() == 4096) break;
            int id = BuiltInRegistries.ITEM.getId(item);
            if (id < 0 || id >= 8192) continue;
            if (item.getName(item.getDefaultInstance()).getString().toLowerCase(Locale.ROOT).contains(query)) {
                matches.add(id);
            }
        }
        return List.copyOf(matches);
    }

    /**
     * Goes through the responder, so it also sends a search packet; it needs init to have run,
     * whereas searchQuery tolerates a null box.
     */
    public void setSearchQuery(String query) { searchBox.setValue(query); }
    public String searchQuery() { return searchBox == null ? "" : searchBox.getValue(); }

    /**
     * Does nothing for indices outside 0–53, for buttons other than 0 and 1, or when the status is
     * not 3. For example, shift with button 1 gives action 3.
     */
    public void clickNetworkSlot(int index, int mouseButton, boolean shift) {
        if (index < 0 || index >= 54 || mouseButton != 0 && mouseButton != 1) return;
        if (menu.status() != 3) return;
        // Bit 1 marks a shift-click, bit 0 the mouse button.
        int action = (shift ? 2 : 0) + mouseButton;
        ClientPlayNetworking.send(new TerminalActionPayload(menu.containerId, menu.viewRevision(), index, action));
    }

    /**
     * Maps a screen point to a cell of the 162×108 grid made of 18-pixel cells. For example, an
     * offset of (40, 20) from the grid origin is row 1, column 2, which is index 1*9+2 = 11.
     * Points outside the grid return -1.
     */
    private int networkIndex(double mouseX, double mouseY) {
        double x = mouseX - leftPos - GRID_X;
        double y = mouseY - topPos - GRID_Y;
        if (x < 0 || x >= 162 || y < 0 || y >= 108) return -1;
        // The casts bind before the division, so each coordinate is truncated first and then
        // divided as an int.
        return (int) y / 18 * 9 + (int) x / 18;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int index = networkIndex(event.x(), event.y());
        // A grid press never reaches super, so vanilla slot clicking does not happen on network
        // slots, and it takes focus away from the search box.
        if (index >= 0) {
            searchBox.setFocused(false);
            networkMouseDown = true;
            // Button 1 is sent as mouseButton 0 and button 3 as mouseButton 1; any other button on
            // the grid is consumed without an action.
            if (event.button() == 1 || event.button() == 3) {
                clickNetworkSlot(index, event.button() == 3 ? 1 : 0, event.hasShiftDown());
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return networkMouseDown || super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (networkMouseDown) {
            networkMouseDown = false;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box has focus, every key except escape is routed to it and consumed, so
        // typed letters cannot trigger screen key bindings; escape still falls through to super.
        if (searchBox != null && searchBox.isFocused() && !event.isEscape()) {
            searchBox.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The menu's synced values change between ticks, so the button states are recomputed every
        // tick.
        updatePageButtons();
    }

    private void updatePageButtons() {
        // The label names the mode the button switches to, for example "show_items" while fluids
        // are shown.
        fluidsButton.setMessage(Component.translatable("gui.renrovel.terminal." + (menu.fluids() ? "show_items" : "show_fluids")));
        fluidsButton.selected = menu.fluids();
        craftingButton.active = menu.status() == 3;
        previousButton.active = menu.status() == 3 && menu.page() > 0;
        // For example, with page 1 of 3 pages, 1+1 < 3 keeps next active; on page 2 it is
        // disabled.
        nextButton.active = menu.status() == 3 && menu.page() + 1 < menu.pageCount();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (menu.remote()) {
            HolographicConsole.portableFrame(graphics, leftPos, topPos, imageWidth, imageHeight);
            graphics.fill(leftPos + 176, topPos + 18, leftPos + 177, topPos + 224, 0x884CECF2);
            // Bar width is energy scaled to 96 pixels, and the 96L multiplier keeps the product in
            // long arithmetic; half of CAPACITY gives 48.
            int power = (int) (menu.storedEnergy() * 96L / QuantumTerminalBlockEntity.CAPACITY);
            graphics.fill(leftPos + SIDEBAR_X, topPos + 20, leftPos + SIDEBAR_X + SIDEBAR_WIDTH,
                    topPos + 24, 0xAA04111C);
            graphics.fill(leftPos + SIDEBAR_X, topPos + 20, leftPos + SIDEBAR_X + power,
                    topPos + 24, 0xFF54E9EF);
            for (Slot slot : menu.slots) {
                // Network slots are drawn in the disabled style whenever the status is not 3;
                // player inventory slots never are.
                HolographicConsole.portableSlot(graphics, leftPos + slot.x, topPos + slot.y,
                        slot.index < 54 && menu.status() != 3);
            }
            // Remote terminals skip the machine panel and super's background entirely.
            return;
        }
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;
        MachinePanels.frame(graphics, menu.fluids() ? "terminal_fluids" : "terminal", x, y, imageWidth, imageHeight);
        graphics.fill(x + 176, y + 18, x + 177, y + imageHeight - 8, 0xFF3C4652);
        graphics.fill(x + GRID_X, y + GRID_Y - 6, x + 168, y + GRID_Y - 5, 0xFF37606B);
        graphics.fill(x + SIDEBAR_X, y + 20, x + SIDEBAR_X + SIDEBAR_WIDTH, y + 24, 0xFF10171F);
        int power = (int) (menu.storedEnergy() * 96L / QuantumTerminalBlockEntity.CAPACITY);
        if (power > 0) graphics.fill(x + SIDEBAR_X, y + 20, x + SIDEBAR_X + power, y + 24, CYAN);
        for (Slot slot : menu.slots) MachinePanels.slot(graphics, x + slot.x, y + slot.y,
                slot.index < 54 && menu.status() != 3 ? 0xFF606B76 : 0xFF507D90);
    }

    /**
     * Status 3 is ready, 1 has no controller, 2 is overflow, and any other value is reported as no
     * power.
     */
    private Component statusMessage() {
        String key = switch (menu.status()) {
            case 3 -> "status_ready";
            case 1 -> "no_controller";
            case 2 -> "overflow";
            default -> "no_power";
        };
        return Component.translatable("gui.renrovel.terminal." + key);
    }

    /**
     * Label coordinates are relative to the panel origin; 228 is SIDEBAR_X + SIDEBAR_WIDTH / 2,
     * the centre of the sidebar.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        ConsoleText.line(graphics, font, menu.fluids() ? Component.translatable("gui.renrovel.terminal.fluid_title")
                : title, 8, 6, SIDEBAR_X - 16, TEXT);
        if (menu.remote()) {
            ConsoleText.line(graphics, font, Component.literal(menu.storedEnergy() + " QF"),
                    SIDEBAR_X, 6, 80, CYAN);
        } else {
            graphics.text(font, "QF", SIDEBAR_X, 6, CYAN, false);
        }
        graphics.text(font, playerInventoryTitle, 8, 138, MUTED, false);
        graphics.text(font, Component.translatable("gui.renrovel.terminal.search"), SIDEBAR_X, 32, MUTED, false);
        graphics.centeredText(font, statusMessage(), 228, 72, menu.status() == 3 ? CYAN : menu.status() == 2 ? WARNING : MUTED);
        graphics.centeredText(font, Component.translatable(menu.fluids()
                        ? "gui.renrovel.terminal.fluid_entries" : "gui.renrovel.terminal.entries",
                menu.entryCount()), 228, 85, MUTED);
        // The page number is shown 1-based against the page count.
        graphics.centeredText(font, Component.translatable("gui.renrovel.terminal.page", menu.page() + 1, menu.pageCount()), 228, 106, TEXT);
        // In item mode the remote sidebar reads the stack in the hand given by remoteHand (0 for
        // main hand, anything else for off hand). The binding lines appear only when that stack
        // has a binding. Health is truncated to an int.
        if (menu.remote() && !menu.fluids()) {
            ItemStack held = minecraft.player.getItemInHand(menu.remoteHand() == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            ConsoleText.line(graphics, font, PortableTerminals.text("short_mode." + menu.remoteMode()),
                    SIDEBAR_X, 139, SIDEBAR_WIDTH, CYAN);
            Optional<PortableData.Binding> binding = PortableData.binding(held);
            binding.ifPresent(b -> {
                ConsoleText.line(graphics, font, HolographicConsole.dimension(b.dimension()), SIDEBAR_X, 151, SIDEBAR_WIDTH, MUTED);
                ConsoleText.line(graphics, font, Component.literal(b.pos().getX() + ", " + b.pos().getY() + ", " + b.pos().getZ()), SIDEBAR_X, 163, SIDEBAR_WIDTH, MUTED);
            });
            ConsoleText.line(graphics, font, PortableTerminals.text("health",
                    (int) minecraft.player.getHealth()), SIDEBAR_X, 180, SIDEBAR_WIDTH, MUTED);
            ConsoleText.line(graphics, font, PortableTerminals.text("hunger",
                    minecraft.player.getFoodData().getFoodLevel()), SIDEBAR_X, 192, SIDEBAR_WIDTH, MUTED);
            return;
        }
        int y = 139;
        // In fluid mode the sidebar shows either the offline text or the tank count, with a
        // connect hint when there are no tanks.
        if (menu.fluids()) {
            if (!menu.isOnline()) {
                ConsoleText.wrap(graphics, font, Component.translatable("gui.renrovel.storage.offline"),
                        SIDEBAR_X, y, SIDEBAR_WIDTH, 30, MUTED);
                return;
            }
            ConsoleText.line(graphics, font, Component.translatable("gui.renrovel.terminal.tanks", menu.tankCount()),
                    SIDEBAR_X, y, SIDEBAR_WIDTH, CYAN);
            ConsoleText.wrap(graphics, font, Component.translatable(menu.tankCount() == 0
                            ? "gui.renrovel.terminal.connect_tank"
                            : "gui.renrovel.terminal.fluid_actions"),
                    SIDEBAR_X, y + 13, SIDEBAR_WIDTH, 49, MUTED);
            return;
        }
        // The offline line pushes the instructions 14 pixels down.
        if (menu.status() != 3) {
            graphics.text(font, Component.translatable("gui.renrovel.storage.offline"), SIDEBAR_X, y, MUTED, false);
            y += 14;
        }
        String instructions = menu.getCarried().isEmpty() ? "actions" : "deposit_hint";
        for (FormattedCharSequence line : font.split(Component.translatable("gui.renrovel.terminal." + instructions), SIDEBAR_WIDTH)) {
            // Lines stop once y passes 197, so the last 10-pixel line ends above the crafting
            // button at 208.
            if (y > 197) break;
            graphics.text(font, line, SIDEBAR_X, y, MUTED, false);
            y += 10;
        }
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int x, int y) {
        // Network slots are drawn by StockDecorations, and super is skipped only when that call
        // reports it drew something; empty cells and player slots fall back to vanilla drawing.
        if (slot.index < 54 && (menu.fluids()
                ? StockDecorations.drawFluid(graphics, font, slot)
                : StockDecorations.draw(graphics, font, slot))) {
            return;
        }
        super.extractSlot(graphics, slot, x, y);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The grid index is used directly as a menu slot index, which relies on the network slots
        // occupying slots 0–53.
        int index = networkIndex(mouseX, mouseY);
        if (index < 0) {
            super.extractTooltip(graphics, mouseX, mouseY);
            return;
        }
        ArrayList<Component> lines = new ArrayList<>();
        ItemStack stack = menu.getSlot(index).getItem();
        FluidNetwork.Entry fluid = StockPreview.fluid(stack);
        if (fluid != null) {
            lines.add(FluidVariantAttributes.getName(fluid.fluid()));
            // Fluid amounts are counted in units of 1/81 mB.
            long units = 81L;
            // Whole millibuckets are printed without decimals; otherwise two decimals are used.
            // For example, 81000 units shows "1000 mB" and 100 units shows "1.23 mB".
            String amount = fluid.amount() % units == 0L
                    ? Long.toString(fluid.amount() / units)
                    : String.format(Locale.ROOT, "%.2f", (double) fluid.amount() / units);
            lines.add(Component.literal(amount + " mB").withStyle(ChatFormatting.AQUA));
        } else if (!stack.isEmpty()) {
            lines.addAll(getTooltipFromContainerItem(stack));
            lines.add(StockDecorations.count(StockPreview.amount(stack)));
        }
        // The last hint depends on state: the status plus offline text when not ready, the fluid
        // hint in fluid mode, and otherwise the action hint only when the cursor is empty and the
        // cell holds something.
        if (menu.status() != 3) {
            lines.add(statusMessage());
            lines.add(Component.translatable("gui.renrovel.storage.offline").withStyle(ChatFormatting.GRAY));
        } else if (menu.fluids()) {
            lines.add(Component.translatable("gui.renrovel.terminal.fluid_hint")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            lines.add(Component.translatable(menu.getCarried().isEmpty() && !stack.isEmpty()
                            ? "gui.renrovel.terminal.actions" : "gui.renrovel.terminal.deposit_hint")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Wrapping at the smaller of 220 and the screen width minus 20 keeps tooltips inside
        // narrow windows.
        List<FormattedCharSequence> wrapped = lines.stream()
                .flatMap(line -> font.split(line, Math.min(220, width - 20)).stream())
                .toList();
        graphics.setTooltipForNextFrame(font, wrapped, mouseX, mouseY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The 96×8 hover area starting at y 18 covers the energy bar drawn at y 20–24.
        if (isHovering(SIDEBAR_X, 18, SIDEBAR_WIDTH, 8, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, Component.translatable("gui.renrovel.terminal.energy",
                    menu.storedEnergy(), QuantumTerminalBlockEntity.CAPACITY), mouseX, mouseY);
        }
    }
}
