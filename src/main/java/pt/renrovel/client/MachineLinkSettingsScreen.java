/*
 * Client screen for the machine link settings menu, 300 by 232 pixels. init places seven setting
 * buttons and a back button. A click never changes state on the client; it sends a button id
 * through the game mode to the open container. update then rereads the menu's synced link values
 * on every tick and sets each button's text and its enabled, selected and visible flags. The
 * background and label passes draw from those same values, and the tooltip pass picks its text
 * from the hovered button index and link value 11.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.network.MachineItemLink;
import pt.renrovel.network.MachineLinkSettingsMenu;

public final class MachineLinkSettingsScreen
        extends AbstractContainerScreen<MachineLinkSettingsMenu> {
    /**
     * Tooltip helper. extractTooltip feeds it for the hovered button and resets it whenever no
     * setting button is hovered.
     */
    private final CompactTooltips help = new CompactTooltips();
    /**
     * Seven setting buttons. Each index matches its layout row and its button id offset, and
     * update and extractTooltip address the buttons by these fixed indexes.
     */
    private final QuantumLinkButton[] controls = new QuantumLinkButton[7];

    public MachineLinkSettingsScreen(
            MachineLinkSettingsMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 300, 232);
    }

    /**
     * Prefixes the key with this screen's translation namespace, so text("back") resolves to
     * gui.renrovel.machine_link.back.
     */
    private Component text(String key, Object... args) {
        return Component.translatable("gui.renrovel.machine_link." + key, args);
    }

    /**
     * Forwards a button id to the open container. While gameMode is null the click is dropped.
     */
    private void action(int action) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        }
    }

    @Override
    protected void init() {
        super.init();
        // Each row is {x, y, width} relative to the panel's top-left corner, and every button is
        // 16 high. Rows 4 and 5 are the narrow minus and plus buttons on either side of the
        // reserve count drawn at x 220.
        int[][] layout = {
            {8, 26, 126}, {8, 48, 126}, {8, 70, 126}, {150, 26, 140},
            {150, 98, 20}, {270, 98, 20}, {150, 120, 140}
        };
        for (int index = 0; index < 7; index++) {
            // Copied into a local because the loop variable is not effectively final, so the
            // lambda cannot capture it. Button 0 sends id 300 and button 6 sends id 306.
            int action = index;
            int[] placement = layout[index];
            controls[index] = addRenderableWidget(new QuantumLinkButton(
                    leftPos + placement[0], topPos + placement[1], placement[2], 16,
                    Component.empty(), () -> action(300 + action)));
        }
        // The back button is kept outside controls, so update never changes it; it sends id 398.
        addRenderableWidget(new QuantumLinkButton(
                leftPos + 190, topPos + 199, 100, 20, text("back"),
                () -> action(398)));
        // Runs once here so the buttons show real labels before the first tick.
        update();
    }

    private void update() {
        // Link value 11 selects the variant. Values of 2 and above lock the capture and clear
        // buttons.
        boolean preset = menu.linkValue(11) >= 2;
        controls[0].setMessage(Component.translatable("gui.renrovel.link."
                + (menu.linkValue(0) == 0 ? "manual" : "enabled")));
        // The send button works only for variants 0, 4 and 5. For any other variant it is disabled
        // and shows the no-outputs text.
        controls[1].setMessage(menu.linkValue(11) == 0
                || menu.linkValue(11) == 4
                || menu.linkValue(11) == 5
                ? Component.translatable("gui.renrovel.link.send."
                + menu.linkValue(1)) : text("no_outputs"));
        controls[1].active = menu.linkValue(11) == 0
                || menu.linkValue(11) == 4
                || menu.linkValue(11) == 5;
        controls[2].setMessage(Component.translatable(
                "gui.renrovel.link.refill." + menu.linkValue(2)));
        controls[3].setMessage(text(preset ? "fixed" : "capture"));
        controls[3].active = !preset;
        controls[4].setMessage(Component.literal("\u2212"));
        controls[5].setMessage(Component.literal("+"));
        // Minus stays enabled only while link value 3 is above the larger of 1 and link value 13.
        // With both values at 8, 8 > 8 fails and minus turns off. Both steppers lock for variant
        // 3.
        controls[4].active = menu.linkValue(3)
                > Math.max(1, menu.linkValue(13))
                && menu.linkValue(11) != 3;
        controls[5].active = menu.linkValue(3) < 64
                && menu.linkValue(11) != 3;
        controls[6].setMessage(text("clear"));
        controls[6].active = !preset;
        // selected is set when the toggle's link value is nonzero. Send counts as selected only
        // when its variant allows sending.
        controls[0].selected = menu.linkValue(0) != 0;
        controls[1].selected = (menu.linkValue(11) == 0
                || menu.linkValue(11) == 4
                || menu.linkValue(11) == 5)
                && menu.linkValue(1) != 0;
        controls[2].selected = menu.linkValue(2) != 0;
        // Variant 5 hides buttons 2 through 6, leaving only the mode and send buttons.
        if (menu.linkValue(11) == 5) {
            for (int index = 2; index < controls.length; index++) {
                controls[index].visible = false;
            }
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshes every tick because the link values arrive from the server and can change while
        // the screen stays open.
        update();
    }

    @Override
    public void extractBackground(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        int left = leftPos;
        int top = topPos;
        // Draws the frame texture first, then a one-pixel vertical divider at x 140 between the
        // left and right columns.
        MachinePanels.frame(graphics, "link", left, top, 300, 232);
        graphics.fill(left + 140, top + 22, left + 141, top + 138, -12819595);
        // Only active slots get a backdrop. Slot 0 gets its own accent colour, distinct from the
        // rest.
        for (Slot slot : menu.slots) {
            if (!slot.isActive()) {
                continue;
            }
            int x = left + slot.x;
            int y = top + slot.y;
            MachinePanels.slot(graphics, x, y, slot.index == 0 ? -4486401 : -11373433);
        }
        // Dark box behind the status text and the transfer counters drawn in extractLabels.
        graphics.fill(left + 183, top + 148, left + 292, top + 192, -16180957);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, 6, -2035979, false);
        graphics.text(font, Component.translatable("gui.renrovel.link.title"),
                8, 95, -11738145, false);
        int y = 108;
        // Cost is link value 15 times 20, integer-divided by the interval for link value 14, which
        // is raised to at least 1. A value of 3 with an interval of 10 gives 60 / 10 = 6.
        for (FormattedCharSequence row : font.split(text("cost",
                menu.linkValue(15) * 20
                        / MachineItemLink.interval(Math.max(1,
                                menu.linkValue(14)))), 124)) {
            // Rows start at y 108 and step by 10, so at most three rows (108, 118, 128) fit before
            // y passes 130.
            if (y > 130) {
                break;
            }
            graphics.text(font, row, 8, y, -5718580, false);
            y += 10;
        }
        // Variant 5 drops the sample and reserve labels, matching the buttons hidden in update.
        // Variant 3 always shows a reserve of 1.
        if (menu.linkValue(11) != 5) {
            graphics.text(font, text("sample"), 150, 55, -4218131, false);
            graphics.centeredText(font, text("reserve", menu.linkValue(11) == 3 ? 1
                    : menu.linkValue(3)), 220, 102, -2561810);
        }
        graphics.text(font, playerInventoryTitle, 8, 139, -6375736, false);
        y = 153;
        // Status 7 has two special texts. Variant 4 gets the missing-foods text; otherwise, if
        // slot 0 holds an item, the missing-item text names it. Every other case uses the status
        // key by its number.
        for (FormattedCharSequence row : font.split(menu.linkValue(4) == 7
                && menu.linkValue(11) == 4 ? text("missing_foods")
                : menu.linkValue(4) == 7 && menu.getSlot(0).hasItem()
                ? text("missing_item", menu.getSlot(0).getItem().getHoverName())
                : Component.translatable("gui.renrovel.link.status."
                + menu.linkValue(4)), 102)) {
            // Same three-row cap as the cost text: rows at 153, 163 and 173 fit, then 183 is past
            // 178.
            if (y > 178) {
                break;
            }
            // Status values of 3 or more draw in a different colour from lower ones.
            graphics.text(font, row, 188, y,
                    menu.linkValue(4) >= 3 ? -17293
                            : -11738145, false);
            y += 10;
        }
        // A down arrow with link value 5, then an up arrow with link value 6.
        graphics.text(font, Component.literal("\u2193 " + menu.linkValue(5)
                + "  \u2191 " + menu.linkValue(6)), 188, 181, -6375736, false);
        // The right column shows one of three things: a wrapped hint for variant 5, a fixed label
        // for variants 2 to 4, or slot 0's item name for variants 0 and 1 when that slot holds an
        // item.
        if (menu.linkValue(11) == 5) {
            ConsoleText.wrap(graphics, font, Component.translatable(
                    "gui.renrovel.stone.link_hint"), 150, 33, 140, 92, -6375736);
        } else if (menu.linkValue(11) >= 2) {
            graphics.text(font, text(menu.linkValue(11) == 4 ? "foods"
                    : menu.linkValue(11) == 2 ? "mix" : "cartridge"),
                    150, 77, -4218131, false);
        } else if (menu.getSlot(0).hasItem()) {
            ConsoleText.line(graphics, font, menu.getSlot(0).getItem().getHoverName(), 150, 77,
                    140, -4218131);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (int index = 0; index < controls.length; index++) {
            if (controls[index].isMouseOver(mouseX, mouseY)) {
                // Buttons 4 and 5 both fall into the reserve group, so both steppers show the same
                // summary.
                String group = index == 0 ? "mode" : index == 1 ? "send"
                        : index == 2 ? "refill" : index == 3 ? "capture"
                        : index == 6 ? "clear" : "reserve";
                Component summary = Component.translatable(
                        "gui.renrovel.link.short." + group);
                // The variant decides the body before the button does. Variants 1 to 3 each use
                // one hint for every button. Only variants 0, 4 and 5 choose between capture_hint
                // for buttons 3 and 6 and run_hint for the rest.
                Component body = text(menu.linkValue(11) == 1
                        ? "fuel_hint" : menu.linkValue(11) == 2
                        ? "mix_hint" : menu.linkValue(11) == 3
                        ? "safety_hint" : index == 3 || index == 6
                        ? "capture_hint" : "run_hint");
                help.show("button" + index, graphics, font, summary, body, mouseX, mouseY);
                // Returns early so the default hovered-slot tooltip never draws over a button
                // tooltip.
                return;
            }
        }
        // No setting button is hovered, so the helper is reset before the default pass shows
        // hovered-slot tooltips.
        help.reset();
        super.extractTooltip(graphics, mouseX, mouseY);
    }
}
