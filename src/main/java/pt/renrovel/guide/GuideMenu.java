/*
 * Server-driven guide menu with two modes: a chapter and goal browser with a recipe preview, and a
 * lore journal. All state sits in fourteen synced data slots of 16 bits each, so masks and costs
 * are split into low and high halves. The server sets the slots in clickMenuButton and recipe, and
 * the client reads them through the accessor methods. The ten preview slots are display-only, and
 * progress is re-read from the player at most once every 20 game ticks.
 */
package pt.renrovel.guide;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.renrovel.crafting.CraftingCatalog;
import pt.renrovel.energy.InfuserCore;
import pt.renrovel.lore.ArchiveRecords;

public final class GuideMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    /**
     * Slots 0-8 hold a 3x3 recipe grid and slot 9 the result.
     */
    private final SimpleContainer preview = new SimpleContainer(10);
    private static final int DATA_COUNT = 14;
    /**
     * Indices: 0 chapter, 1 goal, 2 goal detail open, 3/4 goal mask, 5/6 cost, 7 ticks, 8 preview
     * kind (1 crafting, 2 infusion), 9/13 lore mask, 10 journal mode, 11 record, 12 page.
     */
    private final SimpleContainerData data = new SimpleContainerData(DATA_COUNT);
    /**
     * Sentinel for "not scanned yet"; broadcastChanges tests for it directly because subtracting
     * it from the game time would overflow.
     */
    private long lastScan = Long.MIN_VALUE;

    public GuideMenu(int id, Inventory inv) {
        super(GuideSystem.MENU, id);
        inventory = inv;
        for (int n = 0; n < 10; n++) {
            // Grid slot n sits at column n % 3 and row n / 3 from (152, 92); for example, slot 4
            // lands at (170, 110), and slot 9 is placed alone at (268, 110).
            addSlot(new Slot(preview, n, n == 9 ? 268 : 152 + n % 3 * 18,
                    n == 9 ? 110 : 92 + n / 3 * 18) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
                @Override public boolean isFake() { return true; }
                @Override public boolean isActive() {
                    // Shown only outside the journal, with a goal open and a preview built.
                    return !journal() && value(2) != 0 && value(8) != 0;
                }
            });
        }
        addDataSlots(data);
        // Only the server has the player's progress and recipes; the client waits for the synced
        // data.
        if (inv.player instanceof ServerPlayer player) {
            updateProgress(player);
            data.set(0, GuideChapters.next(mask()));
            recipe();
        }
    }

    /**
     * Masks each value to 16 bits and returns 0 for out-of-range indices.
     */
    public int value(int index) { return index >= 0 && index < DATA_COUNT ? data.get(index) & 0xffff : 0; }
    /**
     * Joins the halves: the low 16 bits come from slot 3 and the high 16 from slot 4.
     */
    public int mask() { return value(3) | (value(4) << 16); }
    public int cost() { return value(5) | (value(6) << 16); }
    public GuideChapters.Chapter chapter() {
        // Clamped so that a stale or unset index still picks a real chapter.
        return GuideChapters.ALL.get(Math.clamp(value(0), 0, GuideChapters.ALL.size() - 1));
    }
    public GuideChapters.Goal goal() {
        return chapter().goals().get(Math.clamp(value(1), 0, chapter().goals().size() - 1));
    }

    public boolean journal() { return value(10) != 0; }
    public int loreMask() { return value(9) | (value(13) << 16); }
    public int journalIndex() { return Math.clamp(value(11), 0, ArchiveRecords.ALL.size() - 1); }
    public ArchiveRecords.Entry journalEntry() { return ArchiveRecords.ALL.get(journalIndex()); }
    public boolean recordKnown() { return ArchiveRecords.known(loreMask(), journalIndex()); }
    public int journalPage() { return Math.clamp(value(12), 0, journalEntry().pages() - 1); }
    public int journalSection() { return journalEntry().section(); }
    public List<ArchiveRecords.Entry> journalSectionEntries() {
        return ArchiveRecords.sectionEntries(journalSection());
    }
    public int journalListPage() {
        // Six entries per list page; for example, the entry at index 7 of its section is on page
        // 1.
        return journalSectionEntries().indexOf(journalEntry()) / 6;
    }
    public int journalListPages() {
        // Rounds up: 7 entries give (7 + 5) / 6 = 2 pages.
        return (journalSectionEntries().size() + 5) / 6;
    }
    public List<ArchiveRecords.Entry> journalVisibleEntries() {
        return journalSectionEntries().stream().skip(journalListPage() * 6L).limit(6).toList();
    }
    public int journalSectionKnown() {
        return (int) journalSectionEntries().stream()
                .filter(entry -> ArchiveRecords.known(loreMask(), ArchiveRecords.ALL.indexOf(entry)))
                .count();
    }

    private void selectRecord(int index) {
        // Switching to another record always returns to its first page.
        data.set(11, index);
        data.set(12, 0);
    }
    private void updateProgress(ServerPlayer player) {
        int mask = GuideSystem.progress(player);
        // Stored as unsigned halves; >>> keeps the high half from sign-extending.
        data.set(3, mask & 0xffff); data.set(4, mask >>> 16);
        int lore = ArchiveRecords.progress(player);
        data.set(9, lore & 0xffff); data.set(13, lore >>> 16);
        lastScan = player.level().getGameTime();
    }

    private void recipe() {
        // Clears the preview and slots 5 to 8 first, so a goal without a recipe leaves cost and
        // kind at 0 and the slots hidden.
        preview.clearContent();
        for (int i : new int[] {5, 6, 7, 8}) data.set(i, 0);
        if (!(inventory.player instanceof ServerPlayer player)) return;
        ServerLevel level = player.level();
        GuideChapters.Goal goal = goal();
        // Infusion shows a shard in the centre slot turning into the goal item; cost is the
        // configured cost times the configured ticks, both with argument 1, split like the masks.
        if (goal.recipe().equals("infusion")) {
            preview.setItem(4, new ItemStack(Items.AMETHYST_SHARD));
            preview.setItem(9, goal.icon());
            InfuserCore core = new InfuserCore();
            int cost = core.configuredCost(1) * core.configuredTicks(1);
            data.set(5, cost & 0xffff); data.set(6, cost >>> 16);
            data.set(7, core.configuredTicks(1)); data.set(8, 2);
            return;
        }
        if (goal.recipe().isEmpty()) return;
        var holder = level.getServer().getRecipeManager()
                .byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse(goal.recipe())));
        // If the recipe id is unknown or no template comes back, the preview stays empty and kind
        // stays 0.
        holder.flatMap(recipeHolder -> CraftingCatalog.template(level, recipeHolder, List.of()))
                .ifPresent(pattern -> {
                    for (int n = 0; n < 9; n++) preview.setItem(n, pattern.samples().get(n));
                    preview.setItem(9, pattern.result());
                    data.set(8, 1);
                });
    }

    @Override public void broadcastChanges() {
        // The first call always scans; later calls wait at least 20 game ticks.
        if (inventory.player instanceof ServerPlayer player && (lastScan == Long.MIN_VALUE
                || player.level().getGameTime() - lastScan >= 20)) updateProgress(player);
        super.broadcastChanges();
    }

    @Override public boolean clickMenuButton(Player player, int action) {
        // Rejects buttons from anyone but this menu's own server player while this menu is open.
        if (player != inventory.player || !(player instanceof ServerPlayer)
                || player.containerMenu != this || !stillValid(player)) return false;
        // Action codes: 300/301 leave or enter the journal, 400+i selects record i, 500/501 turn
        // pages of a known record, 610/611 pick a section, 600/601 turn the list page, 0 to
        // chapter count minus 1 picks a chapter, 100+i opens goal i, 200 closes it. Anything else
        // returns false and changes nothing.
        if (action == 300 || action == 301) data.set(10, action - 300);
        else if (journal() && action >= 400 && action < 400 + ArchiveRecords.ALL.size())
            selectRecord(action - 400);
        else if (journal() && recordKnown() && action == 500 && journalPage() > 0)
            data.set(12, journalPage() - 1);
        else if (journal() && recordKnown() && action == 501
                && journalPage() + 1 < journalEntry().pages()) data.set(12, journalPage() + 1);
        else if (journal() && (action == 610 || action == 611)) {
            List<ArchiveRecords.Entry> entries = ArchiveRecords.sectionEntries(action - 610);
            if (entries.isEmpty()) return false;
            // Choosing the current section keeps the selected record; another section jumps to its
            // first entry.
            if (journalSection() != action - 610)
                selectRecord(ArchiveRecords.ALL.indexOf(entries.getFirst()));
        }
        else if (journal() && (action == 600 || action == 601)) {
            int page = journalListPage() + (action == 600 ? -1 : 1);
            // Moving the list page selects the first entry on the new page.
            if (page < 0 || page >= journalListPages()) return false;
            selectRecord(ArchiveRecords.ALL.indexOf(journalSectionEntries().get(page * 6)));
        }
        else if (!journal() && action >= 0 && action < GuideChapters.ALL.size()) {
            // A new chapter resets the goal and closes the detail view.
            data.set(0, action); data.set(1, 0); data.set(2, 0);
        } else if (!journal() && action >= 100 && action < 100 + chapter().goals().size()) {
            data.set(1, action - 100); data.set(2, 1);
        } else if (!journal() && action == 200) data.set(2, 0);
        else return false;
        // The preview is rebuilt and the changes are pushed at once instead of waiting for the
        // next tick.
        recipe();
        super.broadcastChanges();
        return true;
    }

    @Override public boolean stillValid(Player player) { return player == inventory.player && !player.isRemoved(); }
    /**
     * Slot clicks are ignored entirely, so preview items can never be moved or taken.
     */
    @Override public void clicked(int slotIndex, int button, ContainerInput clickType, Player player) { }
    @Override public boolean canDragTo(Slot slot) { return false; }
    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return false; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
