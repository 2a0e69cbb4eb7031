/*
 * Container screen for the armor menu. Its eight buttons do nothing locally: each sends an
 * inventory button click with an id from 0 to 7 to the server menu. Four piece selectors use ids 0
 * to 3, and the module, visor, charge and link toggles use 4 to 7. Button states and labels are
 * read back from the menu on init and on every container tick. The background draws the console
 * frame, a mouse-following player preview and an energy bar. The labels show the selected piece,
 * cost, module indicators and link state, and a few regions get custom help tooltips.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.armor.ArmorData;
import pt.renrovel.armor.ArmorMenu;
import pt.renrovel.armor.ArmorModuleItem;
import pt.renrovel.armor.ExoPowerLink;
import pt.renrovel.armor.QuantumArmor;

public final class ArmorScreen extends AbstractContainerScreen<ArmorMenu> {
    /**
     * Indexed 0 to 3, matching both the button ids and the piece text keys.
     */
    private final QuantumLinkButton[] pieces = new QuantumLinkButton[4];
    private QuantumLinkButton enabled, visor, charge, linkToggle;

    public ArmorScreen(ArmorMenu menu, Inventory inv, Component title) {
        // Fixed image size of 384 by 236; every offset below is relative to leftPos and topPos.
        super(menu, inv, title, 384, 236);
    }

    /**
     * Nothing is sent when there is no game mode.
     */
    private void action(int n) {
        if (minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, n);
    }

    @Override
    protected void init() {
        super.init();
        for (int n = 0; n < 4; n++) {
            // The loop variable is copied so the lambda captures a fixed value for each button.
            int index = n;
            pieces[n] = addRenderableWidget(new QuantumLinkButton(leftPos + 8, topPos + 35 + n * 27, 66, 22,
                    QuantumArmor.text("piece." + n), () -> action(index)));
        }
        enabled = addRenderableWidget(new QuantumLinkButton(leftPos + 238, topPos + 108, 136, 16, Component.empty(),
                () -> action(4)));
        visor = addRenderableWidget(new QuantumLinkButton(leftPos + 238, topPos + 128, 136, 16, Component.empty(),
                () -> action(5)));
        charge = addRenderableWidget(new QuantumLinkButton(leftPos + 238, topPos + 148, 136, 16, Component.empty(),
                () -> action(6)));
        linkToggle = addRenderableWidget(new QuantumLinkButton(leftPos + 222, topPos + 207, 146, 16, Component.empty(),
                () -> action(7)));
        // Runs right after the widgets exist, so their first frame already reflects the menu
        // instead of waiting for a tick.
        updateButtons();
    }

    private void updateButtons() {
        for (int i = 0; i < 4; i++) {
            // Bit i of presence marks piece i as available. Presence 0b0101 enables pieces 0 and
            // 2, and only an enabled piece can show as selected.
            pieces[i].active = (menu.presence() & 1 << i) != 0;
            pieces[i].selected = pieces[i].active && i == menu.selected();
        }
        enabled.active = menu.hasPiece();
        enabled.setMessage(QuantumArmor.text(menu.enabled() ? "modules_on" : "modules_off"));
        visor.setMessage(QuantumArmor.text(menu.visor() ? "visor_on" : "visor_off"));
        // The visor toggle works only while piece 0 is selected.
        visor.active = menu.hasPiece() && menu.selected() == 0;
        charge.active = menu.canCharge();
        charge.setMessage(QuantumArmor.text(menu.charging() ? "charge_stop" : "charge_all"));
        linkToggle.active = ExoPowerLink.binding(menu.link()) != null;
        // Shows resume only for a bound, paused link. An unbound link shows pause but the button
        // stays disabled.
        linkToggle.setMessage(QuantumArmor.text(linkToggle.active && ExoPowerLink.paused(menu.link()) ? "link_resume" : "link_pause"));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Menu values can change between ticks, so the buttons are refreshed on every tick.
        updateButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
        HolographicConsole.frame(g, leftPos, topPos, imageWidth, imageHeight,
                minecraft.level == null ? 0L : minecraft.level.getGameTime());
        g.fill(leftPos + 80, topPos + 30, leftPos + 230, topPos + 146, 0x9010202b);
        g.outline(leftPos + 234, topPos + 29, 144, 137, 0xff315363);
        g.fill(leftPos + 188, topPos + 172, leftPos + 378, topPos + 230, 0xba10202b);
        g.outline(leftPos + 188, topPos + 172, 190, 58, 0xff45647a);
        for (Slot slot : menu.slots)
            if (slot.isActive())
                HolographicConsole.slot(g, leftPos + slot.x, topPos + slot.y, slot.index < ArmorData.SLOTS || slot.index == ArmorMenu.POWER_LINK_SLOT);
        if (minecraft.player != null)
            InventoryScreen.extractEntityInInventoryFollowsMouse(g, leftPos + 84, topPos + 34,
                    leftPos + 226, topPos + 126, 40, 0.06f,
                    leftPos + 155 + (mx - leftPos - 155) * 0.08f,
                    topPos + 81 + (my - topPos - 81) * 0.08f,
                    minecraft.player);
        g.fill(leftPos + 86, topPos + 142, leftPos + 224, topPos + 146, 0xff142b39);
        // The capacity check avoids dividing by zero. The long product keeps 138 times energy from
        // overflowing an int. Energy 500 of 1000 fills 69 of the 138 pixels.
        if (menu.capacity() > 0)
            g.fill(leftPos + 86, topPos + 142,
                    leftPos + 86 + (int) (138L * menu.energy() / menu.capacity()), topPos + 146, 0xff49dce5);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Label coordinates are relative to the screen origin, unlike the background calls.
        ConsoleText.line(g, font, title, 9, 6, 366, 0xffb3f6ff);
        ConsoleText.line(g, font, QuantumArmor.text(menu.hasPiece() ? "piece." + menu.selected() : "no_piece"),
                84, 23, 142, 0xffd7e5f0);
        ConsoleText.line(g, font, QuantumArmor.text("modules"), 240, 37, 132, 0xffbca0ef);
        if (menu.hasPiece()) {
            ConsoleText.line(g, font, QuantumArmor.text("suit_cost", menu.cost()), 240, 91, 132, 0xff8fb7c6);
            ConsoleText.line(g, font, QuantumArmor.text("qf", menu.energy(), menu.capacity()), 84, 131, 144, 0xff5ce5ec);
            for (int n = 0; n < ArmorData.SLOTS; n++)
                if (menu.getSlot(n).getItem().getItem() instanceof ArmorModuleItem module) {
                    // Module activity is a bitmask indexed by the module's ordinal.
                    boolean active = (menu.active() & 1 << module.module.ordinal()) != 0;
                    // Indicator n sits under its slot, 36 apart; slot 2 starts at x 316. An active
                    // module's colour gets a full alpha byte.
                    int x = 244 + n * 36;
                    g.fill(x, 83, x + 16, 85, active ? 0xff000000 | module.module.color : 0xff36515d);
                }
        }
        ConsoleText.line(g, font, playerInventoryTitle, 10, 148, 162, 0xffa5bbcb);
        ConsoleText.line(g, font, QuantumArmor.text("link_title"), 222, 178, 148, 0xffb3f6ff);
        ExoPowerLink.State state = menu.linkState();
        ConsoleText.line(g, font, QuantumArmor.text(state.translation()), 222, 191, 148, ExoVisor.linkColor(state));
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mx, int my) {
        // Later checks override earlier ones where regions overlap.
        Component help = null;
        if (menu.hasPiece() && isHovering(238, 86, 136, 17, mx, my))
            help = QuantumArmor.text("cost_hint");
        if (menu.hasPiece() && isHovering(238, 148, 136, 16, mx, my))
            help = QuantumArmor.text("charge_hint");
        // The link tip is shown only while the link slot is empty.
        if (menu.link().isEmpty() && isHovering(197, 188, 20, 20, mx, my))
            help = QuantumArmor.text("link_tip");
        if (help != null) {
            g.setTooltipForNextFrame(font, font.split(help, 190), mx, my);
            // Returning here hides the normal slot tooltip while custom help is shown.
            return;
        }
        super.extractTooltip(g, mx, my);
    }
}
