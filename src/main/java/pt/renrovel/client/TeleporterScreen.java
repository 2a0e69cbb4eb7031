/*
 * Shows the teleporter menu with three buttons. Each button sends its action number (0 assemble, 1
 * travel, 2 power) as an inventory button click. update re-derives button visibility, enablement
 * and labels from the menu in init and on every container tick. The background draws the frame,
 * energy bar, status panel, assembly bar and slots. The labels draw energy text, a status line
 * chosen by priority, and hints. For a return gateway, assemble and pause are hidden, the energy
 * bar shows full, and return wording replaces travel wording.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import pt.renrovel.teleporter.TeleporterBlockEntity;
import pt.renrovel.teleporter.TeleporterLayout;
import pt.renrovel.teleporter.TeleporterMenu;

public final class TeleporterScreen
    extends AbstractContainerScreen<TeleporterMenu> {
  private static final int TEXT = 0xFFD7E8EF;
  private static final int CYAN = 0xFF74C6D1;
  private static final int MUTED = 0xFFAABAC5;
  private static final int VIOLET = 0xFFB39AC7;
  /**
   * These buttons are created in init, and update must not run before init has assigned them.
   */
  private QuantumLinkButton assemble, travel, power;

  public TeleporterScreen(
      TeleporterMenu menu, Inventory inventory, Component title) {
    // The 300 by 232 size matches the frame and layout drawn in extractBackground.
    super(menu, inventory, title, 300, 232);
  }

  @Override
  protected void init() {
    super.init();
    // Button positions are relative to leftPos and topPos, which is why the buttons are built here
    // after super.init.
    assemble = button(8, 104, 85, "assemble", 0);
    travel = button(98, 104, 104, "travel", 1);
    power = button(207, 104, 85, "pause", 2);
    update();
  }

  /**
   * Every button is 17 pixels high. A click forwards the action only while a game mode exists.
   */
  private QuantumLinkButton button(
      int x, int y, int width, String key, int action) {
    return addRenderableWidget(
        new QuantumLinkButton(
            leftPos + x,
            topPos + y,
            width,
            17,
            TeleporterBlockEntity.text(key),
            () -> {
              if (minecraft.gameMode != null)
                minecraft.gameMode.handleInventoryButtonClick(
                    menu.containerId, action);
            }));
  }

  private void update() {
    assemble.visible = power.visible = !menu.returning();
    // Assemble needs research, a valid structure, unfinished assembly, and energy of at least
    // ASSEMBLY_COST.
    assemble.active =
        menu.researched()
            && menu.valid()
            && menu.assembly() < TeleporterLayout.ASSEMBLY_TICKS
            && menu.energy() >= TeleporterLayout.ASSEMBLY_COST;
    // The && binds tighter than ||, so a return gateway can always travel. Otherwise travel needs
    // both ready and researched, and a usable travel button is also shown as selected.
    travel.active = menu.returning() || menu.ready() && menu.researched();
    travel.setMessage(
        TeleporterBlockEntity.text(
            menu.returning() ? "return" : "travel"));
    travel.selected = travel.active;
    // The power label flips between pause and resume to match the enabled state.
    power.active = menu.researched();
    power.setMessage(
        TeleporterBlockEntity.text(
            menu.enabled() ? "pause" : "resume"));
  }

  @Override
  protected void containerTick() {
    // Re-running update each tick keeps the buttons in step with the synced menu values.
    super.containerTick();
    update();
  }

  @Override
  public void extractBackground(
      GuiGraphicsExtractor graphics, int mx, int my, float delta) {
    super.extractBackground(graphics, mx, my, delta);
    int x = leftPos, y = topPos;
    MachinePanels.frame(graphics, "teleporter", x, y, 300, 232);
    // For a return gateway the bar is passed 1 of 1, so it draws full.
    MachinePanels.bar(
        graphics,
        x + 8,
        y + 23,
        284,
        5,
        menu.returning() ? 1L : menu.energy(),
        menu.returning() ? 1L : TeleporterBlockEntity.CAPACITY,
        CYAN);
    graphics.fill(
        x + 8, y + 43, x + 292, y + 97, 0xFF162731);
    graphics.outline(
        x + 8, y + 43, 284, 54, 0xFF495F71);
    // The violet bar tracks assembly progress out of ASSEMBLY_TICKS.
    MachinePanels.bar(
        graphics, x + 16, y + 86, 268, 4, menu.assembly(), TeleporterLayout.ASSEMBLY_TICKS, VIOLET);
    for (var slot : menu.slots)
      MachinePanels.slot(
          graphics,
          x + slot.x,
          y + slot.y,
          0xFF537580);
  }

  @Override
  protected void extractLabels(
      GuiGraphicsExtractor graphics, int mx, int my) {
    ConsoleText.line(graphics, font, title, 8, 6, 244, TEXT);
    Component energy =
        menu.returning()
            ? TeleporterBlockEntity.text(
                "return_power")
            : Component.literal(
                menu.energy() + " / " + TeleporterBlockEntity.CAPACITY + " QF");
    ConsoleText.line(graphics, font, energy, 8, 32, 284, CYAN);
    // The first matching case wins: incomplete, research (only when not returning), ready,
    // building, paused, and otherwise waiting. Example: a valid, researched, fully assembled,
    // enabled but unready teleporter shows waiting.
    var key =
        !menu.valid()
            ? "incomplete"
            : !menu.returning() && !menu.researched()
                ? "research"
                : menu.ready()
                    ? "ready"
                    : menu.assembly() < TeleporterLayout.ASSEMBLY_TICKS
                        ? "building"
                        : !menu.enabled() ? "paused" : "waiting";
    // The status line turns cyan only when the teleporter is ready.
    ConsoleText.line(
        graphics,
        font,
        TeleporterBlockEntity.text(key),
        16,
        50,
        268,
        menu.ready() ? CYAN : TEXT);
    ConsoleText.line(
        graphics,
        font,
        TeleporterBlockEntity.text(
            menu.returning() ? "origin" : "destination"),
        16,
        62,
        268,
        MUTED);
    // Multiplying before the integer division keeps the percentage exact to the whole number. Half
    // of ASSEMBLY_TICKS shows 50, and it shows 100 only when assembly is complete.
    ConsoleText.line(
        graphics,
        font,
        TeleporterBlockEntity.text(
            "assembly", menu.assembly() * 100 / TeleporterLayout.ASSEMBLY_TICKS),
        16,
        74,
        268,
        VIOLET);
    // The normal hint is filled in with TRAVEL_COST, while a return gateway shows its own hint.
    ConsoleText.line(
        graphics,
        font,
        menu.returning()
            ? TeleporterBlockEntity.text(
                "return_hint")
            : TeleporterBlockEntity.text("hint", TeleporterBlockEntity.TRAVEL_COST),
        8,
        127,
        284,
        MUTED);
    graphics.text(
        font, playerInventoryTitle, 8, 139, MUTED, false);
  }
}
