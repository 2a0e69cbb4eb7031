/*
 * Draws the crafting terminal's client screen. It turns widget presses and fake-slot clicks into
 * CraftingActionPayload messages that carry the container id and a revision. Everything shown
 * comes from the menu's numbered data values and its selection: containerTick calls update each
 * tick to set widget visibility and enablement, while the background, label and tooltip passes
 * read the same values every frame. The screen swaps between a pattern editor and a recipe browser
 * according to menu.browserOpen(), and the quantity and search text are carried over when init
 * runs again.
 */
package pt.renrovel.client;

import java.util.ArrayList;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import pt.renrovel.crafting.CraftingActionPayload;
import pt.renrovel.crafting.CraftingTerminalMenu;
import pt.renrovel.network.TerminalSearchPayload;

public final class CraftingTerminalScreen extends AbstractContainerScreen<CraftingTerminalMenu> {
    private static final int TEXT = 0xFFE1E8EF; private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF; private static final int WARNING = 0xFFE7B679;
    /**
     * Each init call creates new widgets, and these fields are reassigned to that latest set so
     * update can toggle them.
     */
    private EditBox quantity, recipeSearch; private Button encode, request, previous, next, jobPrevious, jobNext;
    private Button browseButton, clearButton, recipePrevious, recipeNext, materialPrevious, materialNext, recipeFilter;
    /**
     * One cancel button per job row, three rows in all, matching the three queue rows drawn in
     * extractLabels.
     */
    private final Button[] cancel = new Button[3]; private final CompactTooltips help = new CompactTooltips();
    /**
     * fakeMouse is set when a press lands on a fake slot, so the matching drag and release are
     * swallowed too. lastEncoderStatus of -1 means the encode tooltip has not been built for the
     * current button.
     */
    private boolean fakeMouse, lastBrowserMode; private int lastEncoderStatus = -1;

    public CraftingTerminalScreen(CraftingTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 344, 232);
    }

    /**
     * Positions are offsets from leftPos/topPos, so this only works after super.init has computed
     * them. The label is a suffix of the crafting translation key.
     */
    private Button button(String label, int x, int y, int width, int height, Runnable action) {
        return addRenderableWidget(new QuantumLinkButton(leftPos + x, topPos + y, width, height,
                Component.translatable("gui.renrovel.crafting." + label), action));
    }

    private Button arrow(String label, int x, int y, Runnable action) {
        return addRenderableWidget(new QuantumLinkButton(leftPos + x, topPos + y, 16, 12,
                Component.literal(label), action));
    }

    @Override protected void init() {
        // The old quantity is read before the widget is replaced; on first open it defaults to
        // "1".
        String old = quantity == null ? "1" : quantity.getValue();
        super.init();
        // Resetting forces update to attach a status tooltip to the freshly created encode button.
        lastEncoderStatus = -1;
        // The storage button sends inventory button click id 0 for this container through the game
        // mode, and does nothing while gameMode is null.
        button("storage", 134, 19, 54, 12, () -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0); });
        encode = button("encode", 134, 46, 54, 18, () -> send(CraftingTerminalMenu.ENCODE, 0));
        clearButton = button("clear", 8, 82, 54, 11, () -> send(CraftingTerminalMenu.CLEAR, 0));
        recipeFilter = button("filter.0", 8, 18, 60, 14, () -> send(CraftingTerminalMenu.CATALOG_FILTER, 0));
        browseButton = button("recipes", 72, 18, 54, 14, () -> send(CraftingTerminalMenu.TOGGLE_BROWSER, 0));
        String oldSearch = recipeSearch == null ? "" : recipeSearch.getValue();
        recipeSearch = new EditBox(font, leftPos + 8, topPos + 36, 180, 16,
                tr("recipe_search"));
        recipeSearch.setMaxLength(64); recipeSearch.setHint(tr("recipe_search"));
        // The old text is restored before the responder is attached, so restoring it does not send
        // a search packet.
        recipeSearch.setValue(oldSearch);
        // Searches go out only while the browser is open, together with the item ids whose
        // localized names match the text.
        recipeSearch.setResponder(search -> { if (menu.browserOpen()) ClientPlayNetworking.send(
                new TerminalSearchPayload(menu.containerId, search, QuantumTerminalScreen.localizedItemIds(search))); });
        addRenderableWidget(recipeSearch);
        recipePrevious = arrow("<", 8, 102, () -> send(CraftingTerminalMenu.BROWSER_PAGE, -1));
        recipeNext = arrow(">", 170, 102, () -> send(CraftingTerminalMenu.BROWSER_PAGE, 1));
        previous = arrow("<", 148, 90, () -> send(CraftingTerminalMenu.PATTERN_PAGE, -1));
        next = arrow(">", 170, 90, () -> send(CraftingTerminalMenu.PATTERN_PAGE, 1));
        quantity = new EditBox(font, leftPos + 30, topPos + 124, 50, 12, Component.translatable("gui.renrovel.crafting.quantity"));
        // As with the search box, the value is set before the responder exists, so re-init does
        // not resend QUANTITY.
        quantity.setMaxLength(4); quantity.setValue(old);
        // Empty, non-numeric or out-of-range text sends nothing, so the last valid amount stays
        // with the menu.
        quantity.setResponder(value -> { int amount = amount(); if (amount > 0) send(CraftingTerminalMenu.QUANTITY, amount); });
        addRenderableWidget(quantity);
        request = button("request", 88, 123, 100, 16, () -> { int amount = amount(); if (amount > 0) send(CraftingTerminalMenu.REQUEST, amount); });
        // The loop index is copied into row so each lambda cancels its own row. Rows are 22 pixels
        // apart, starting at y 155.
        for (int i = 0; i < 3; i++) { int row = i; cancel[i] = addRenderableWidget(new QuantumLinkButton(leftPos + 322, topPos + 155 + i * 22, 14, 12, Component.literal("×"), () -> send(CraftingTerminalMenu.CANCEL, row))); }
        materialPrevious = arrow("<", 258, 122, () -> send(CraftingTerminalMenu.MATERIAL_PAGE, -1));
        materialNext = arrow(">", 320, 122, () -> send(CraftingTerminalMenu.MATERIAL_PAGE, 1));
        jobPrevious = arrow("<", 198, 219, () -> send(CraftingTerminalMenu.JOB_PAGE, -1));
        jobNext = arrow(">", 320, 219, () -> send(CraftingTerminalMenu.JOB_PAGE, 1));
        // Runs once here so the first frame already reflects the menu state instead of waiting for
        // a tick.
        update();
    }

    // Recipe paging and recipe picks are checked against the browser revision, everything else against the menu revision.
    public void send(int action, int value) { ClientPlayNetworking.send(new CraftingActionPayload(menu.containerId,
            action == CraftingTerminalMenu.BROWSER_PAGE || action == CraftingTerminalMenu.BROWSER_SELECT
                    ? menu.browserRevision() : menu.revision(), action, value)); }
    /**
     * Replaces the search text, which runs the search responder set in init.
     */
    public void setRecipeSearchQuery(String query) { recipeSearch.setValue(query); }
    public void setQuantity(int amount) { quantity.setValue(Integer.toString(amount)); }
    /**
     * Returns the typed amount only when it lies in 1..4096 and 0 otherwise. For example "12"
     * gives 12, while "5000" (allowed by the four-character limit) or "abc" give 0, which also
     * keeps the request button disabled.
     */
    private int amount() { try { int value = Integer.parseInt(quantity.getValue()); return value >= 1 && value <= 4096 ? value : 0; } catch (NumberFormatException e) { return 0; } }
    private void update() {
        boolean browse = menu.browserOpen();
        recipeFilter.visible = browse; recipeFilter.setMessage(tr("filter." + menu.value(76)));
        // Focus changes only when the mode flips, so a field the player clicked into is not
        // refocused every tick. Entering the browser focuses the search box.
        if (browse != lastBrowserMode) { lastBrowserMode = browse; if (browse) { setFocused(recipeSearch); recipeSearch.setFocused(true); quantity.setFocused(false); } else { setFocused(null); recipeSearch.setFocused(false); } }
        browseButton.setMessage(tr(browse ? "editor" : "recipes")); recipeSearch.visible = recipePrevious.visible = recipeNext.visible = browse;
        // Value 17 is the zero-based browser page and value 18 the page count. On page 0 of 3,
        // previous is off and next is on because 0 + 1 < 3.
        recipePrevious.active = menu.value(17) > 0;
        recipeNext.active = menu.value(17) + 1 < menu.value(18);
        encode.visible = clearButton.visible = previous.visible = next.visible = quantity.visible = request.visible = !browse;
        if (!browse) recipeSearch.setFocused(false);
        // Material arrows are hidden when there is at most one material page; values 64 and 65 are
        // that page and count.
        materialPrevious.visible = materialNext.visible = menu.value(65) > 1;
        materialPrevious.active = menu.value(64) > 0;
        materialNext.active = menu.value(64) + 1 < menu.value(65);
        // Status 3 is the same value netStatus reports as status_ready.
        boolean ready = menu.value(0) == 3;
        encode.active = menu.value(8) == 1;
        // The tooltip is rebuilt only when the encoder status changes, not on every tick.
        if (lastEncoderStatus != menu.encodingStatus()) {
            lastEncoderStatus = menu.encodingStatus();
            encode.setTooltip(Tooltip.create(tr("encode_status." + lastEncoderStatus)));
        }
        // Requesting needs a ready network, a plan code of at most 1, value 9 equal to 1, a valid
        // amount, and fewer than 16 in value 14. At 16 or more the label also switches to "full".
        request.active = ready && menu.value(60) <= 1
                && menu.value(9) == 1
                && amount() > 0 && menu.value(14) < 16;
        request.setMessage(tr(menu.value(14) >= 16 ? "full" : "request"));
        previous.active = ready && menu.value(2) > 0;
        next.active = ready && menu.value(2) + 1 < menu.value(3);
        jobPrevious.active = menu.value(11) > 0;
        jobNext.active = menu.value(11) + 1 < menu.value(12);
        // A row's cancel button works only when the row's flag value (43, 48, 53) is positive, the
        // same flag that decides whether extractLabels draws the row.
        for (int i = 0; i < 3; i++) cancel[i].active = ready && menu.value(43 + i * 5) > 0;
    }
    @Override protected void containerTick() { super.containerTick(); update(); }
    /**
     * Returns the menu index of the active fake slot whose 16x16 area is under the point, or -1.
     */
    private int fakeAt(double mx, double my) { for (var slot : menu.slots) if (slot.isFake() && slot.isActive()
            && isHovering(slot.x, slot.y, 16, 16, mx, my)) return slot.index; return -1; }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int slot = fakeAt(event.x(), event.y());
        // Any press on a fake slot is consumed and removes quantity focus, but only buttons 1 and
        // 3 send an action.
        if (slot >= 0) { quantity.setFocused(false); fakeMouse = true;
            if (event.button() == 1 || event.button() == 3) {
                if (slot >= CraftingTerminalMenu.BROWSER_FIRST) {
                    send(CraftingTerminalMenu.BROWSER_SELECT, slot - CraftingTerminalMenu.BROWSER_FIRST);
                } else if (slot < 9) send(CraftingTerminalMenu.GHOST,
                        slot + (event.button() == 3 ? 9 : 0)); else if (slot >= 11 && slot < 20)
                            send(CraftingTerminalMenu.SELECT, slot - 11); } return true; }
        return super.mouseClicked(event, doubleClick);
    }
    /**
     * While a fake-slot press is active, drags are reported as handled so the container never sees
     * them.
     */
    @Override public boolean mouseDragged(MouseButtonEvent event, double x, double y) { return fakeMouse || super.mouseDragged(event, x, y); }
    @Override public boolean mouseReleased(MouseButtonEvent event) { if (fakeMouse) { fakeMouse = false; return true; } return super.mouseReleased(event); }
    /**
     * Keys other than Escape are sent to a visible, focused text field and consumed, so typing
     * letters such as the inventory key does not close the screen. Escape falls through to the
     * default handling.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (recipeSearch != null && recipeSearch.visible && recipeSearch.isFocused() && !event.isEscape()) {
            recipeSearch.keyPressed(event); return true;
        }
        if (quantity != null && quantity.visible && quantity.isFocused() && !event.isEscape()) { quantity.keyPressed(event); return true; }
        return super.keyPressed(event);
    }
    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // The remote variant draws only a portable frame, a divider and active slots, and returns
        // before the machine-panel drawing.
        if (menu.remote()) {
            HolographicConsole.portableFrame(graphics, leftPos, topPos, 344, 232);
            graphics.fill(leftPos + 193, topPos + 19, leftPos + 194, topPos + 226, 0x884CECF2);
            for (var s : menu.slots) if (s.isActive()) HolographicConsole.portableSlot(
                    graphics, leftPos + s.x, topPos + s.y, false);
            return;
        }
        super.extractBackground(graphics, mx, my, partialTick);
        int x = leftPos, y = topPos;
        MachinePanels.frame(graphics, "crafting_terminal", x, y, 344, 232);
        graphics.fill(x + 193, y + 19, x + 194, y + 226, 0xFF3C4652);
        // Ingredient slots 20..28 read need and have as a pair at 20 + 2k and 21 + 2k. For slot 23
        // that is values 26 and 27, and the border turns to the warning colour when need exceeds
        // have.
        for (var s : menu.slots) { if (!s.isActive()) continue; int color =
                s.index >= 20 && s.index < 29 && menu.value(20 + (s.index - 20) * 2)
                        > menu.value(21 + (s.index - 20) * 2) ? WARNING : 0xFF65717E;
                if (s.index == CraftingTerminalMenu.ENCODED_OUTPUT) color = CYAN;
                // selected() is an absolute pattern index, so page 2 with slot 14 matches
                // selection 2 * 9 + 3 = 21.
                if (s.index >= 11 && s.index < 20 && menu.selected() == menu.value(2) * 9 + s.index - 11) color = CYAN;
                graphics.fill(x + s.x - 1, y + s.y - 1, x + s.x + 17, y + s.y + 17, color);
                // Slots below 32, except slot 10, get the lighter inner fill. Slot 10 and higher
                // indices get the dark one.
                graphics.fill(x + s.x, y + s.y, x + s.x + 16, y + s.y + 16,
                        s.index < 32 && s.index != 10 ? 0xFF34404E : 0xFF102531); }
    }

    private void text(GuiGraphicsExtractor graphics, Component component, int x, int y, int color) {
        graphics.text(font, component, x, y, color, false);
    }
    private Component tr(String key, Object... args) { return Component.translatable("gui.renrovel.crafting." + key, args); }
    /**
     * The height runs from y down to limit plus one line. For y 70 and limit 80 that is 10 +
     * lineHeight pixels.
     */
    private void wrapped(GuiGraphicsExtractor graphics, Component component, int x, int y, int width, int limit, int color) {
        ConsoleText.wrap(graphics, font, component, x, y, width, limit - y + font.lineHeight, color);
    }
    /**
     * With a ready network and a selected pattern, the plan message from value 60 replaces the
     * plain network status.
     */
    private Component netStatus() {
        if (menu.value(0) == 3 && menu.selected() >= 0)
            return tr("plan." + menu.value(60));
        return Component.translatable("gui.renrovel.terminal." + switch (menu.value(0)) {
            case 1 -> "no_controller"; case 2 -> "overflow"; case 3 -> "status_ready"; default -> "no_power";
        });
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int mx, int my) {
        text(graphics, title, 8, 5, TEXT); text(graphics, Component.translatable("container.inventory"), 8, 139, MUTED);
        if (menu.browserOpen()) {
            // Pages are shown one-based and the count is at least 1, so an empty browser reads "1
            // / 1".
            text(graphics, Component.literal((menu.value(17) + 1) + " / "
                    + Math.max(1, menu.value(18))), 82, 104, MUTED);
            wrapped(graphics, tr(menu.value(19) == 0 ? "no_recipes"
                    : "choose_recipe", menu.value(19)), 8, 123, 180, 123,
                    menu.value(19) == 0 ? WARNING : CYAN);
        } else {
            text(graphics, tr("grid"), 8, 18, MUTED); wrapped(graphics, tr("encode_short." +
                    menu.encodingStatus()), 134, 70, 54, 80, menu.encodingStatus() == CraftingTerminalMenu.ENCODER_READY ? CYAN : WARNING);
            text(graphics, Component.literal(">"), 66, 50, CYAN); text(graphics, tr("patterns"), 8, 94, MUTED);
            text(graphics, Component.literal("×"), 12, 126, MUTED);
        }
        wrapped(graphics, netStatus(), 198, 23, 138, 41, menu.value(0) == 3 ? CYAN : WARNING);
        ConsoleText.line(graphics, font, tr("machines", menu.value(1)), 198, 48, 72, MUTED);
        text(graphics, tr("ingredients"), 198, 66, TEXT);
        if (menu.selected() >= 0) graphics.text(font, font.plainSubstrByWidth(
                Component.translatable("gui.renrovel.pattern_network.origin." + menu.value(77)).getString(), 58),
                278, 48, 0xFFBA8CFF, false);
        if (menu.selected() >= 0) {
            ConsoleText.line(graphics, font, tr("operations", menu.value(61)), 258, 82, 78, MUTED);
            // Energy and duration arrive split into low and high 16-bit halves.
            text(graphics, Component.literal((menu.value(62)
                    | (menu.value(63) << 16)) + " QF"), 258, 92, MUTED);
            text(graphics, Component.literal((menu.value(74)
                    | (menu.value(75) << 16)) + " s"), 258, 102, MUTED);
            text(graphics, tr("missing_short", menu.value(10)), 258, 112,
                    menu.value(10) == 0 ? CYAN : WARNING);
        }
        // Shown only when there is more than one material page, matching the arrow visibility in
        // update.
        if (menu.value(65) > 1) text(graphics, Component.literal(
                (menu.value(64) + 1) + "/"
                        + menu.value(65)), 282, 124, MUTED);
        text(graphics, tr("queue"), 198, 142, TEXT);
        // Row i uses values from base 40 + 5i: base and base+1 are shown as a fraction, base+2 is
        // the state, and base+3 must be positive for the row to be drawn.
        for (int i = 0; i < 3; i++) if (menu.value(43 + i * 5) > 0) {
            int base = 40 + i * 5, y = 154 + i * 22;
            text(graphics, Component.literal(menu.value(base) + " / " + menu.value(base + 1)), 218, y, TEXT);
            // States 4 and 8 show chain progress from values 68 + 2i and 69 + 2i instead of a
            // state name.
            Component state = menu.value(base + 2) == 4
                    || menu.value(base + 2) == 8
                ? tr("chain_progress", menu.value(68 + i * 2), menu.value(69 + i * 2))
                : tr("state." + menu.value(base + 2));
            // The state text is clipped to 100 pixels so it stays inside the queue column.
            graphics.text(font, font.plainSubstrByWidth(state.getString(), 100), 218, y + 10, MUTED, false);
        }
        graphics.text(font, (menu.value(11) + 1) + " / " +
                Math.max(1, menu.value(12)), 250, 221, MUTED, false);
    }

    @Override protected void extractTooltip(GuiGraphicsExtractor graphics, int mx, int my) {
        // Hovering the origin label shows workflow coordinates, each joined from a low and a high
        // 16-bit value pair.
        if (menu.selected() >= 0 && isHovering(278, 46, 58, 13, mx, my)) {
            int workflowX = menu.value(78)
                    | (menu.value(79) << 16);
            int workflowY = menu.value(80)
                    | (menu.value(81) << 16);
            int workflowZ = menu.value(82)
                    | (menu.value(83) << 16);
            help.show("source", graphics, font, Component.literal("X " + workflowX + " · Y "
                    + workflowY + " · Z " + workflowZ), Component.translatable(
                    "gui.renrovel.pattern_network.workflow"), mx, my);
            return;
        }
        // Leaving the origin label resets the compact tooltip helper.
        help.reset();
        int slot = fakeAt(mx, my);
        if (slot < 0) {
            if (menu.value(0) == 3
                    && isHovering(198, 23, 138, 24, mx, my)) {
                graphics.setTooltipForNextFrame(font, font.split(tr("plan_hint."
                        + menu.value(60)), 250), mx, my);
                return;
            }
            // Slots 10 and ENCODED_OUTPUT are not fake slots, so they are found by fixed
            // positions, and only in editor mode.
            int exactSlot = menu.browserOpen() ? -1 : isHovering(110, 46, 16, 16, mx, my)
                    ? 10
                    : isHovering(110, 70, 16, 16, mx, my) ? CraftingTerminalMenu.ENCODED_OUTPUT : -1;
            if (exactSlot >= 0) {
                var exactLines = new ArrayList<Component>(); var held = menu.getSlot(exactSlot).getItem();
                if (!held.isEmpty()) exactLines.addAll(getTooltipFromContainerItem(held));
                exactLines.add(tr(exactSlot == 10 ? "blank_input_hint"
                        : "encoded_output_hint")); graphics.setTooltipForNextFrame(font, exactLines.stream()
                        .flatMap(l -> font.split(l, Math.min(260, width - 20)).stream()).toList(), mx, my);
            } else super.extractTooltip(graphics, mx, my); return;
        }
        var lines = new ArrayList<Component>(); var stack = menu.getSlot(slot).getItem();
        if (!stack.isEmpty()) lines.addAll(getTooltipFromContainerItem(stack));
        if (slot >= CraftingTerminalMenu.BROWSER_FIRST) lines.add(tr("recipe_pick_hint"));
        else if (slot < 9) lines.add(tr("ghost_hint"));
        else if (slot == 9) lines.add(tr("encode_hint"));
        else if (slot >= 11 && slot < 20) { lines.add(tr("select_hint")); lines.add(tr("batch_hint")); }
        else if (slot >= 20 && slot < 29 && !stack.isEmpty()) {
            // The shortfall is clamped at zero, so need 3 with have 5 reports 0 missing.
            int id = 20 + (slot - 20) * 2, need = menu.value(id), have = menu.value(id + 1);
            lines.add(tr("requirement", need, have, Math.max(0, need - have)));
            lines.add(tr("exact_hint"));
        } else if (slot >= 29 && slot < 32 && menu.value(43
                + (slot - 29) * 5) > 0) {
            lines.add(tr("state." + menu.value(42
                    + (slot - 29) * 5)));
            lines.add(tr("chain_progress", menu.value(68
                + (slot - 29) * 2),
                menu.value(69 + (slot - 29) * 2)));
            lines.add(tr("cancel_hint"));
        } if (!lines.isEmpty()) graphics.setTooltipForNextFrame(font, lines.stream()
                .flatMap(l -> font.split(l, Math.min(260, width - 20)).stream()).toList(), mx, my);
    }
}
