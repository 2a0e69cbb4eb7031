/*
 * Draws the guide and archive screen for a GuideMenu and sends every button press to the server as
 * a numbered inventory button click instead of changing state locally. The menu's synced values
 * (selected chapter, goal mask, recipe flag, station type, journal position) are the only state
 * read, so init builds all buttons once and update, run on init and every tick, toggles
 * visibility, labels and selection from those values. The background, labels and tooltips then
 * branch the same way: journal mode, guide overview, or recipe preview.
 */
package pt.renrovel.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import pt.renrovel.guide.GuideChapters;
import pt.renrovel.guide.GuideMenu;
import pt.renrovel.lore.ArchiveRecords;

public final class GuideScreen extends AbstractContainerScreen<GuideMenu> {
  /**
   * Colours are ARGB with full alpha, used for label text only.
   */
  private static final int TEXT = 0xFFE0EEF5, MUTED = 0xFF9BB6C6, CYAN = 0xFF4CE3DF, PURPLE = 0xFFB78BFF;
  private final List<QuantumLinkButton> chapters = new ArrayList<>();
  private final List<QuantumLinkButton> goals = new ArrayList<>();
  private final List<QuantumLinkButton> records = new ArrayList<>();
  private QuantumLinkButton back;
  private QuantumLinkButton guideTab;
  private QuantumLinkButton archiveTab;
  private QuantumLinkButton previousPage;
  private QuantumLinkButton nextPage;
  private QuantumLinkButton previousList;
  private QuantumLinkButton nextList;
  private final List<QuantumLinkButton> sections = new ArrayList<>();
  public GuideScreen(GuideMenu menu, Inventory inventory, Component title) {
    // The 400 by 232 panel size matches the fills in extractBackground; leftPos and topPos are
    // derived from it.
    super(menu, inventory, title, 400, 232);
  }
  public static Component tr(String key, Object... args) {
    return Component.translatable("gui.renrovel.guide." + key, args);
  }
  private static Component journalText(String key, Object... args) {
    return Component.translatable("gui.renrovel.journal." + key, args);
  }
  /**
   * Forwards a button id to the server through the inventory button click packet, and does nothing
   * when gameMode is null.
   */
  private void action(int id) {
    if (minecraft.gameMode != null)
      minecraft.gameMode.handleInventoryButtonClick(
          menu.containerId,
          id);
  }
  @Override
  protected void init() {
    super.init();
    // init can run again on a resize, so the lists are emptied first and then hold only the
    // widgets just added.
    chapters.clear();
    goals.clear();
    records.clear();
    sections.clear();
    // Ids 300 and 301 switch between the guide and the archive journal.
    guideTab = addRenderableWidget(new QuantumLinkButton(leftPos + 220, topPos + 4, 78, 14, tr("tab"), () -> action(300)));
    archiveTab = addRenderableWidget(new QuantumLinkButton(leftPos + 306, topPos + 4, 86, 14, journalText("tab"), () -> action(301)));
    for (int i = 0; i < GuideChapters.ALL.size(); i++) {
      final int index = i;
      // Chapter buttons send their own list index (0, 1, 2 and so on) and stack every 16 pixels.
      chapters.add(addRenderableWidget(new QuantumLinkButton(leftPos + 8, topPos + 27 + i * 16, 110, 14, Component.empty(), () -> action(index))));
    }
    for (int i = 0; i < 6; i++) {
      final int slot = i;
      // Six fixed record slots show the current page of journal entries, spaced 25 pixels apart.
      records.add(addRenderableWidget(new QuantumLinkButton(leftPos + 8, topPos + 27 + i * 25, 110, 21, Component.empty(), () -> {
        List<ArchiveRecords.Entry> visible = menu.journalVisibleEntries();
        // The click sends 400 plus the entry's position in ArchiveRecords.ALL, not the slot
        // number: if slot 1 shows the entry at ALL index 7, the id is 407. Empty slots send
        // nothing.
        if (slot < visible.size()) action(400 + ArchiveRecords.ALL.indexOf(visible.get(slot)));
      })));
    }
    for (int section = 0; section < 2; section++) {
      final int id = section;
      // Section tabs send 610 and 611, and the list arrows below send 600 and 601.
      sections.add(addRenderableWidget(new QuantumLinkButton(leftPos + 8 + section * 56, topPos + 184, 54, 16, journalText("section." + section), () -> action(610 + id))));
    }
    previousList = addRenderableWidget(new QuantumLinkButton(leftPos + 8, topPos + 208, 24, 16, Component.literal("<"), () -> action(600)));
    nextList = addRenderableWidget(new QuantumLinkButton(leftPos + 94, topPos + 208, 24, 16, Component.literal(">"), () -> action(601)));
    for (int i = 0; i < 4; i++) {
      final int slot = i;
      // Goal rows send 100 to 103; only four exist, so at most four goals of a chapter get a row.
      goals.add(addRenderableWidget(new QuantumLinkButton(leftPos + 152, topPos + 112 + i * 22, 238, 18, Component.empty(), () -> action(100 + slot))));
    }
    back = addRenderableWidget(new QuantumLinkButton(leftPos + 130, topPos + 210, 112, 14, tr("back"), () -> action(200)));
    previousPage = addRenderableWidget(new QuantumLinkButton(leftPos + 130, topPos + 184, 74, 16, journalText("previous"), () -> action(500)));
    nextPage = addRenderableWidget(new QuantumLinkButton(leftPos + 314, topPos + 184, 74, 16, journalText("next"), () -> action(501)));
    // Runs once here so the buttons match the menu before the first tick.
    update();
  }
  /**
   * Recomputes every button's visibility, selection, active state and label from the menu's
   * current values; nothing is cached between calls.
   */
  private void update() {
    boolean journal = menu.journal();
    guideTab.selected = !journal;
    archiveTab.selected = journal;
    for (int i = 0; i < chapters.size(); i++) {
      GuideChapters.Chapter chapter = GuideChapters.ALL.get(i);
      QuantumLinkButton b = chapters.get(i);
      b.visible = !journal;
      // A chapter whose completed-goal count equals its goal count gets a check mark; otherwise
      // its one-based number is shown, so chapter index 2 reads "3 · ".
      b.setMessage(Component.literal(
          (GuideChapters.count(menu.mask(), chapter) == chapter.goals().size()
              ? "✓ "
              : (i + 1) + " · "))
          .append(tr("chapter." + chapter.id())));
      b.selected = i == menu.value(0);
    }
    List<ArchiveRecords.Entry> visible = menu.journalVisibleEntries();
    for (int i = 0; i < records.size(); i++) {
      QuantumLinkButton button = records.get(i);
      // Slots past the visible entry count are hidden and keep their old labels.
      button.visible = journal && i < visible.size();
      if (i < visible.size()) {
        ArchiveRecords.Entry entry = visible.get(i);
        int index = ArchiveRecords.ALL.indexOf(entry);
        button.selected = index == menu.journalIndex();
        button.setMessage(Component.literal(
            (ArchiveRecords.known(menu.loreMask(), index)
                ? "✓ "
                : "")).append(Component.translatable(entry.stageKey())));
      }
    }
    for (int i = 0; i < sections.size(); i++) {
      sections.get(i).visible = journal;
      sections.get(i).selected = menu.journalSection() == i;
    }
    previousList.visible = nextList.visible = journal;
    previousList.active = menu.journalListPage() > 0;
    nextList.active = menu.journalListPage() + 1 < menu.journalListPages();
    // A nonzero value(2) means a goal's recipe preview is open, which hides the goal rows and
    // shows the back button.
    boolean recipe = menu.value(2) != 0;
    for (int i = 0; i < goals.size(); i++) {
      QuantumLinkButton b = goals.get(i);
      b.visible = !journal && !recipe && i < menu.chapter().goals().size();
      if (b.visible) {
        GuideChapters.Goal goal = menu.chapter().goals().get(i);
        b.setMessage(Component.literal(
            GuideChapters.complete(menu.mask(), goal)
                ? "✓ "
                : "")
            .append(goal.icon().getHoverName()));
        b.selected = GuideChapters.complete(menu.mask(), goal);
      }
    }
    back.visible = !journal && recipe;
    // Page arrows appear only for a known record, and each is active only while a page exists in
    // its direction.
    previousPage.visible = nextPage.visible = journal && menu.recordKnown();
    previousPage.active = menu.journalPage() > 0;
    nextPage.active = menu.journalPage() + 1 < menu.journalEntry().pages();
  }
  @Override
  protected void containerTick() {
    super.containerTick();
    // Menu values arrive from the server asynchronously, so the buttons are refreshed on every
    // tick.
    update();
  }
  private void line(GuiGraphicsExtractor g, Component text, int x, int y, int width, int colour) {
    ConsoleText.line(g, font, text, x, y, width, colour);
  }
  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float partial) {
    super.extractBackground(g, mx, my, partial);
    int x = leftPos, y = topPos;
    // A 2-pixel dark border is drawn by filling a slightly larger rectangle before the panel body.
    g.fill(x - 2, y - 2, x + 402, y + 234, 0xFF050D17);
    g.fill(x, y, x + 400, y + 232, 0xFF102431);
    g.outline(x, y, 400, 232, 0xFF50798D);
    g.fill(x + 2, y + 2, x + 398, y + 20, 0xFF213B4D);
    g.fill(x + 124, y + 27, x + 394, y + 205, 0xFF0A1B29);
    g.outline(x + 124, y + 27, 270, 178, 0xFF355C70);
    // Slot frames are drawn only in the guide's recipe preview when value(8) names a station;
    // otherwise the slots stay unframed.
    if (menu.journal() || menu.value(2) == 0 || menu.value(8) == 0) return;
    for (Slot slot : menu.slots) {
      int sx = x + slot.x, sy = y + slot.y;
      // Slot index 9 gets a purple border, the others a blue-grey one, each 1 pixel around the
      // 16-pixel cell.
      g.fill(sx - 1, sy - 1, sx + 17, sy + 17, slot.index == 9 ? PURPLE : 0xFF446C7D);
      g.fill(sx, sy, sx + 16, sy + 16, 0xFF081824);
    }
  }
  @Override
  protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
    // Label coordinates are relative to the panel origin.
    line(g, title, 8, 7, 200, TEXT);
    if (menu.journal()) {
      extractArchive(g);
      return;
    }
    line(g, tr("chapter." + menu.chapter().id()), 130, 32, 258, CYAN);
    // value(2) of 0 is the chapter overview; otherwise the selected goal's preview is shown.
    if (menu.value(2) == 0) {
      ConsoleText.wrap(g, font, tr("body." + menu.chapter().id()), 130, 47, 258, 60, TEXT);
      for (int i = 0; i < menu.chapter().goals().size(); i++)
        g.fakeItem(menu.chapter().goals().get(i).icon(), 132, 113 + i * 22);
      line(g, tr("goals_hint"), 130, 198, 258, MUTED);
      line(g, tr("saved"), 8, 215, 248, MUTED);
    } else {
      line(g, menu.goal().icon().getHoverName(), 130, 48, 258, PURPLE);
      // value(8) of 1 picks the workbench text and 2 the infuser text, which also shows energy
      // cost and time. A value of 0 shows the goal's source text when it has no recipe, or a
      // recipe-unavailable message when it does.
      if (menu.value(8) != 0) {
        line(g, tr(menu.value(8) == 1 ? "workbench" : "infuser"), 130, 68, 258, MUTED);
        line(g, Component.literal("→"), 234, 114, 24, CYAN);
        if (menu.value(8) == 2) {
          line(g, tr("energy", menu.cost()), 130, 162, 258, CYAN);
          // Integer division by 20 truncates, so a value of 59 shows as 2.
          line(g, tr("time", menu.value(7) / 20), 130, 174, 258, MUTED);
        } else ConsoleText.wrap(g, font, tr("recipe_hint"), 130, 162, 258, 37, MUTED);
      } else
        ConsoleText.wrap(g, font,
            tr(menu.goal().recipe().isEmpty()
                ? "source." + menu.goal().id()
                : "recipe_unavailable"),
            130, 73, 258, 119, TEXT);
      line(g, tr("preview_hint"), 250, 214, 140, MUTED);
    }
    // The progress count is the number of set bits in the goal mask, so a mask of 0b1011 reports 3
    // goals done.
    if (menu.value(2) == 0) line(g, tr("progress", Integer.bitCount(menu.mask()), GuideChapters.GOALS.size()), 264, 215, 126, CYAN);
  }
  /**
   * Shows the selected entry's text when its record is known, or its locked text otherwise, plus
   * list paging and section progress.
   */
  private void extractArchive(GuiGraphicsExtractor g) {
    ArchiveRecords.Entry entry = menu.journalEntry();
    line(g, Component.translatable(entry.stageKey()), 130, 32, 258, CYAN);
    if (menu.recordKnown()) {
      line(g, Component.translatable(entry.titleKey()), 130, 48, 258, PURPLE);
      // journalPage is zero-based, but the text key takes a one-based page number.
      ConsoleText.wrap(g, font, Component.translatable(entry.textKey(menu.journalPage() + 1)), 130, 65, 258, 109, TEXT);
      line(g, journalText("page", menu.journalPage() + 1, menu.journalEntry().pages()), 212, 188, 94, MUTED);
    } else ConsoleText.wrap(g, font, Component.translatable(entry.lockedKey()), 130, 58, 258, 119, MUTED);
    line(g, journalText("list_page", menu.journalListPage() + 1, menu.journalListPages()), 36, 212, 56, MUTED);
    line(g, journalText("saved"), 130, 215, 126, MUTED);
    line(g, journalText("progress", menu.journalSectionKnown(), menu.journalSectionEntries().size()), 264, 215, 126, CYAN);
  }
  @Override
  protected void extractTooltip(GuiGraphicsExtractor g, int mx, int my) {
    // Tooltip priority is record buttons, then section tabs; in journal mode nothing else gets a
    // tooltip.
    if (menu.journal())
      for (int i = 0; i < records.size(); i++)
        if (records.get(i).visible && records.get(i).isMouseOver(mx, my)) {
          g.setTooltipForNextFrame(font,
              font.split(Component.translatable(menu.journalVisibleEntries().get(i).titleKey()), 200),
              mx, my);
          return;
        }
    if (menu.journal())
      for (int i = 0; i < sections.size(); i++)
        if (sections.get(i).isMouseOver(mx, my)) {
          g.setTooltipForNextFrame(font,
              font.split(journalText("section_title." + i), 200),
              mx, my);
          return;
        }
    if (menu.journal())
      return;
    // Goal tooltips exist only in the overview, where they add the hint to open the recipe.
    if (menu.value(2) == 0)
      for (int i = 0; i < goals.size(); i++)
        if (goals.get(i).visible && goals.get(i).isMouseOver(mx, my)) {
          List<FormattedCharSequence> lines = new ArrayList<>();
          lines.addAll(font.split(menu.chapter().goals().get(i).icon().getHoverName(), 200));
          lines.addAll(font.split(tr("open_recipe"), 200));
          g.setTooltipForNextFrame(font, lines, mx, my);
          return;
        }
    // Falls back to the default container tooltips, such as those for item slots.
    super.extractTooltip(g, mx, my);
  }
}
