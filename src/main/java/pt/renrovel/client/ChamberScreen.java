/*
 * Client screen for the chamber menu. It lets the player search and page through the enchantments
 * the menu offers for the item in slot 0, pick up to ChamberMenu.MAX_CHOICES with levels, and see
 * the quoted cost. The player can then send the picks to the server or start multiblock assembly.
 * refreshTarget clears all picks whenever the slot item changes. refreshList rebuilds the filtered
 * rows, page, choice list, quote and button states from the search text, review mode and picks.
 * updateStatus enables apply and assemble from menu data, and containerTick runs refreshTarget and
 * updateStatus every tick. Picks keep the order they were made, and choices are sent in that
 * order.
 */
package pt.renrovel.client;

import java.text.Normalizer;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import pt.renrovel.enchanting.ChamberBlockEntity;
import pt.renrovel.enchanting.ChamberLayout;
import pt.renrovel.enchanting.ChamberMenu;
import pt.renrovel.enchanting.ChamberSelection;

public final class ChamberScreen extends AbstractContainerScreen<ChamberMenu> {
    private static final int TEXT = 0xFFE1EDF1;
    private static final int MUTED = 0xFFA8BAC5;
    private static final int CYAN = 0xFF76C5CD;
    private static final int VIOLET = 0xFFB79CDA;
    private static final int COPPER = 0xFFC09275;
    private static final int ROWS = 5;
    /**
     * Parallel per-row buttons. Row r on page p shows entry p × ROWS + r of the visible list.
     */
    private final QuantumLinkButton[] names = new QuantumLinkButton[ROWS];
    private final QuantumLinkButton[] levels = new QuantumLinkButton[ROWS];
    /**
     * Maps entry id to chosen level. The LinkedHashMap keeps pick order for the choices sent to
     * the server.
     */
    private final Map<Integer, Integer> selected = new LinkedHashMap<>();
    private final CompactTooltips help = new CompactTooltips();
    private QuantumLinkButton assemble, apply, review, previous, next;
    private EditBox search;
    private List<ChamberMenu.Entry> catalog = List.of();
    private List<ChamberMenu.Entry> visible = List.of();
    private List<ChamberMenu.Choice> choices = List.of();
    /**
     * Null whenever the menu returns no quote. The labels then show either the select hint or the
     * incompatible message.
     */
    private ChamberMenu.Cost quote;
    /**
     * A private copy of the slot item, compared against the live slot each tick to detect changes.
     */
    private ItemStack target = ItemStack.EMPTY;
    private int page;
    private boolean reviewing;

    public ChamberScreen(ChamberMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 304, 232);
    }

    private static Component text(String key, Object... arguments) {
        return Component.translatable("gui.renrovel.chamber." + key, arguments);
    }

    @Override
    protected void init() {
        // init runs again on resize and recreates every widget, so the typed search text is
        // carried over by hand. Picks survive because refreshTarget returns early for an unchanged
        // item.
        String oldSearch = search == null ? "" : search.getValue();
        super.init();
        search = new EditBox(font, leftPos + 9, topPos + 25, 119, 14, text("search"));
        search.setMaxLength(64);
        search.setHint(text("search"));
        search.setValue(oldSearch);
        // Any edit jumps back to page 0 before filtering.
        search.setResponder(ignored -> {
            page = 0;
            refreshList();
        });
        addRenderableWidget(search);
        // Switches between search results and a list of only the picked entries.
        review = addRenderableWidget(new QuantumLinkButton(leftPos + 132, topPos + 25, 51, 14,
                text("selected", 0), () -> {
            reviewing = !reviewing;
            page = 0;
            refreshList();
        }));
        for (int index = 0; index < ROWS; index++) {
            // A per-iteration copy so each lambda captures its own row.
            int row = index;
            int y = topPos + 43 + index * 15;
            names[index] = addRenderableWidget(new QuantumLinkButton(leftPos + 9, y, 127, 14,
                    Component.empty(), () -> select(row, false)));
            levels[index] = addRenderableWidget(new QuantumLinkButton(leftPos + 139, y, 44, 14,
                    Component.empty(), () -> select(row, true)));
        }
        // Paging buttons only nudge page. refreshList clamps it into range.
        previous = addRenderableWidget(new QuantumLinkButton(leftPos + 9, topPos + 120, 25, 14,
                Component.literal("<"), () -> {
            page--;
            refreshList();
        }));
        next = addRenderableWidget(new QuantumLinkButton(leftPos + 158, topPos + 120, 25, 14,
                Component.literal(">"), () -> {
            page++;
            refreshList();
        }));
        apply = addRenderableWidget(new QuantumLinkButton(leftPos + 192, topPos + 117, 103, 17,
                text("apply"), () -> {
            // Sends the container id, the menu's target revision and the current choices. Nothing
            // is sent if the server cannot receive this payload.
            if (ClientPlayNetworking.canSend(ChamberSelection.TYPE)) {
                ClientPlayNetworking.send(new ChamberSelection(
                        menu.containerId, menu.targetRevision(), choices));
            }
        }));
        assemble = addRenderableWidget(new QuantumLinkButton(leftPos + 179, topPos + 167, 115, 18,
                text("assemble"), () -> {
            if (minecraft.gameMode != null) {
                // Uses the standard container button-click packet with the ASSEMBLE id.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, ChamberMenu.ASSEMBLE);
            }
        }));
        // These calls come after the widgets are created because refreshList and updateStatus
        // write to the search, review, row, paging, apply and assemble widgets.
        refreshTarget();
        refreshList();
        updateStatus();
    }

    /**
     * NFD splits accented letters into base letter plus combining marks, which are then dropped
     * and the rest lowercased. For example, "Proteção" becomes "protecao", so searches ignore
     * accents and case.
     */
    private static String searchable(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    private void refreshTarget() {
        ItemStack stack = menu.getSlot(0).getItem();
        // ItemStack.matches also compares count and components, so any change to the slot stack
        // clears the picks and review mode.
        if (ItemStack.matches(target, stack)) {
            return;
        }
        target = stack.copy();
        selected.clear();
        reviewing = false;
        page = 0;
        // Sorted by the normalized name in the client's language, so list order follows the
        // display names.
        catalog = menu.catalog().stream()
                .sorted(Comparator.comparing(entry -> searchable(
                        entry.enchantment().value().description().getString())))
                .toList();
        refreshList();
    }

    private int pageCount() {
        // Ceiling division with a floor of one page: 0 entries give 1 page, 5 give 1, and 6 give
        // 2.
        return Math.max(1, (visible.size() + ROWS - 1) / ROWS);
    }

    private ChamberMenu.Entry entryAt(int row) {
        // For example, page 2 row 3 gives index 13. Null means the row is past the end of the
        // list.
        int index = page * ROWS + row;
        return index < visible.size() ? visible.get(index) : null;
    }

    private void refreshList() {
        // An empty query matches every entry, since every string contains "".
        String query = searchable(search.getValue().strip());
        visible = catalog.stream()
                .filter(entry -> reviewing ? selected.containsKey(entry.id())
                        : searchable(entry.enchantment().value().description().getString()).contains(query))
                .toList();
        // Clamped after filtering because a narrower search or a shorter review list can leave
        // page past the last one.
        page = Math.clamp(page, 0, pageCount() - 1);
        choices = selected.entrySet().stream()
                .map(entry -> new ChamberMenu.Choice(entry.getKey(), entry.getValue()))
                .toList();
        // Re-quoted from the menu on every list change.
        quote = menu.quote(choices);
        review.setMessage(text("selected", choices.size()));
        review.selected = reviewing;
        search.visible = !reviewing;
        // Search is disabled while there is no item to enchant.
        search.active = !reviewing && !target.isEmpty();
        previous.active = page > 0;
        next.active = page + 1 < pageCount();
        for (int row = 0; row < ROWS; row++) {
            ChamberMenu.Entry entry = entryAt(row);
            QuantumLinkButton name = names[row];
            QuantumLinkButton level = levels[row];
            name.visible = level.visible = entry != null;
            if (entry == null) {
                continue;
            }
            Integer chosen = selected.get(entry.id());
            name.selected = level.selected = chosen != null;
            name.setMessage(entry.enchantment().value().description());
            // An unpicked entry shows its max level, which a name click would choose.
            level.setMessage(text("level", chosen == null ? entry.max() : chosen));
            // The level button is enabled only when the entry has more than one level.
            level.active = entry.min() < entry.max();
        }
        updateStatus();
    }

    /**
     * A name click toggles an entry, adding it at max level. A level click cycles min to max and
     * back to min, adding it at min if absent. Entries already picked can always change. New ones
     * are refused once MAX_CHOICES are picked. For example, with levels 1 to 3, level clicks give
     * 1, 2, 3, 1.
     */
    private void select(int row, boolean cycle) {
        ChamberMenu.Entry entry = entryAt(row);
        if (entry == null) {
            return;
        }
        Integer value = selected.get(entry.id());
        if (!cycle && value != null) {
            selected.remove(entry.id());
        } else if (value != null || selected.size() < ChamberMenu.MAX_CHOICES) {
            selected.put(entry.id(), cycle
                    ? (value == null || value == entry.max() ? entry.min() : value + 1) : entry.max());
        }
        refreshList();
    }

    private void updateStatus() {
        // Apply needs a formed chamber and a quote the menu reports as affordable.
        apply.active = menu.formed() && menu.affordable(quote);
        // The assemble button disappears once assembly is complete. It is clickable only for a
        // valid structure that is not already assembling, with at least ASSEMBLY_COST energy.
        assemble.visible = menu.assembly() < ChamberLayout.ASSEMBLY_TICKS;
        assemble.active = assemble.visible && menu.validStructure()
                && !menu.assembling() && menu.energy() >= ChamberLayout.ASSEMBLY_COST;
        assemble.setMessage(text(menu.assembling() ? "assembling" : "assemble"));
    }

    @Override
    protected void containerTick() {
        // Runs every tick to pick up slot changes and server-synced energy and assembly values.
        super.containerTick();
        refreshTarget();
        updateStatus();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box is focused, every key except Escape goes to the box and is
        // consumed, so letters bound to screen keys type text instead.
        if (search.active && search.isFocused() && !event.isEscape()) {
            search.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractBackground(g, mouseX, mouseY, partial);
        int x = leftPos, y = topPos;
        MachinePanels.frame(g, "chamber", x, y, imageWidth, imageHeight);
        g.fill(x + 3, y + 3, x + 6, y + 18, COPPER);
        g.fill(x + 6, y + 22, x + 186, y + 137, 0xFF111826);
        g.outline(x + 6, y + 22, 180, 115, 0xFF4C435D);
        g.fill(x + 188, y + 22, x + 298, y + 137, 0xFF101822);
        g.outline(x + 188, y + 22, 110, 115, 0xFF415260);
        g.fill(x + 192, y + 69, x + 295, y + 77, 0xFF0A141E);
        // The energy bar is at most 101 px wide. For example, half of CAPACITY gives 50 px.
        int fill = menu.energy() * 101 / ChamberBlockEntity.CAPACITY;
        g.fill(x + 193, y + 70, x + 193 + fill, y + 76, CYAN);
        for (Slot slot : menu.slots) {
            int sx = x + slot.x, sy = y + slot.y;
            // Slot 0 (item) is outlined violet, slot 1 (catalyst) cyan, and the rest grey.
            MachinePanels.slot(g, sx, sy, slot.index == 0 ? VIOLET : slot.index == 1 ? CYAN : 0xFF455866);
        }
        g.fill(x + 176, y + 151, x + 298, y + 225, 0xFF141E2C);
        g.outline(x + 176, y + 151, 122, 74, 0xFF4C5667);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ConsoleText.line(g, font, title, 10, 6, 284, TEXT);
        ConsoleText.line(g, font, text("item"), 194, 31, 44, VIOLET);
        ConsoleText.line(g, font, text("catalyst"), 239, 31, 56, CYAN);
        if (reviewing) {
            ConsoleText.line(g, font, text("review"), 12, 28, 116, VIOLET);
        }
        if (visible.isEmpty()) {
            // The empty-list message depends first on whether an item is present, then on review
            // mode.
            String message = target.isEmpty() ? "insert" : reviewing ? "empty_selection" : "no_results";
            ConsoleText.wrap(g, font, text(message), 13, 56, 165, 39, MUTED);
        }
        // Shows the page number starting from 1.
        g.centeredText(font, Component.literal((page + 1) + " / " + pageCount()), 96, 123, MUTED);
        if (quote == null) {
            ConsoleText.wrap(g, font, text(choices.isEmpty() ? "select" : "incompatible"),
                    192, 83, 101, 30, MUTED);
        } else {
            // Each cost turns copper when the player's matching amount falls short.
            ConsoleText.line(g, font, text("shard_cost", quote.shards()), 192, 81, 103,
                    menu.shards() >= quote.shards() ? TEXT : COPPER);
            ConsoleText.line(g, font, text("level_cost", quote.levels()), 192, 92, 103,
                    menu.levels() >= quote.levels() ? TEXT : COPPER);
            ConsoleText.line(g, font, text("charge", quote.energy()), 192, 103, 103,
                    menu.energy() >= quote.energy() ? CYAN : COPPER);
        }
        ConsoleText.line(g, font, playerInventoryTitle, 8, 139, 154, MUTED);
        ConsoleText.line(g, font, text("charge", menu.energy()), 179, 139, 115, CYAN);
        // Assembly progress as a whole percentage, truncated by integer division.
        ConsoleText.line(g, font, text("progress", menu.assembly() * 100
                / ChamberLayout.ASSEMBLY_TICKS), 179, 155, 115, COPPER);
        // Precedence: online when formed, then incomplete for a bad structure, then paused while
        // assembling without enough energy, and otherwise ready.
        String key = menu.formed() ? "online" : !menu.validStructure() ? "incomplete"
                : menu.assembling() && menu.energy() < ChamberLayout.ASSEMBLY_COST
                ? "paused" : "ready";
        ConsoleText.wrap(g, font, text(key), 179, 190, 115, 23,
                menu.formed() ? CYAN : MUTED);
        ConsoleText.line(g, font, text("guide"), 179, 215, 115, MUTED);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int row = 0; row < ROWS; row++) {
            ChamberMenu.Entry entry = entryAt(row);
            // Shows a tooltip when either button of a filled row is hovered.
            if (entry == null || !names[row].isMouseOver(mouseX, mouseY)
                    && !levels[row].isMouseOver(mouseX, mouseY)) {
                continue;
            }
            // The full name uses the picked level, or max when the entry is not picked.
            int level = selected.getOrDefault(entry.id(), entry.max());
            help.show("enchantment" + entry.id(), g, font,
                    Enchantment.getFullname(entry.enchantment(), level),
                    text("choose_help"), mouseX, mouseY);
            return;
        }
        // Called when no row is hovered, before the normal slot tooltips run.
        help.reset();
        super.extractTooltip(g, mouseX, mouseY);
    }
}
