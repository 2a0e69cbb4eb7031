/*
 * Keeps a paged list of crafting patterns the owning assembler supports, shown as icon stacks in a
 * nine-slot container. refresh rescans the quantum item network, counting library receivers that
 * are connected and those with patterns available, then reads the crafting network view, drops
 * duplicate patterns and fills the current page's slots. Paging forces a refresh, while unforced
 * calls are throttled by the game time of the last scan.
 */
package pt.renrovel.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.entity.BlockEntity;

import pt.renrovel.energy.CableTraversal;
import pt.renrovel.library.LibraryBlockEntity;
import pt.renrovel.network.QuantumItemNetwork;

/** Paged catalogue of the network patterns an assembler can run. */
public final class MachinePatternCatalogue {
    public static final int PAGE_SIZE = 9;

    public final SimpleContainer icons = new SimpleContainer(PAGE_SIZE);
    private final AssemblerBlockEntity machine;
    /**
     * Long.MIN_VALUE marks that no scan has run yet, so the first refresh always proceeds.
     */
    private long scanned = Long.MIN_VALUE;
    private int page, total, connected, online, status;
    private boolean locals;

    public MachinePatternCatalogue(AssemblerBlockEntity machine) { this.machine = machine; }

    public int page() { return page; }
    /**
     * Never below 1, so an empty list still has page 0: 0 patterns gives 1 page, 10 gives 2.
     */
    public int pages() { return Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE); }
    public int total() { return total; }
    public int connected() { return connected; }
    public int online() { return online; }
    public int status() { return status; }
    public boolean locals() { return locals; }

    /**
     * Only flips the flag and always reports a change.
     */
    public boolean toggle() { locals = !locals; return true; }

    public boolean page(int delta) {
        // Only single steps are accepted, and the result is clamped to 0 through pages()-1.
        if (delta != -1 && delta != 1) return false;
        page = Math.clamp(page + delta, 0, pages() - 1); refresh(true); return true;
    }

    public int localCount() { return machine == null ? 0 : machine.installedPatterns().size(); }

    /** 1 = the executor itself, 2 = library, 3 = other pattern provider, 4 = unloaded or unknown. */
    public static int source(AssemblerBlockEntity executor, BlockPos pos) {
        if (executor.getBlockPos().equals(pos)) return 1;
        // Unloaded positions return 4 without reading the block entity.
        if (!executor.getLevel().hasChunkAt(pos)) return 4;
        var block = executor.getLevel().getBlockEntity(pos);
        return block instanceof LibraryBlockEntity ? 2 : block instanceof PatternProvider ? 3 : 4;
    }

    public static ItemStack icon(CraftingNetwork.PatternRef ref) {
        var icon = ref.pattern().result();
        var lines = new ArrayList<Component>(icon.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines());
        // Appends process kind, origin and coordinates after any lore the result already has;
        // origin is 2 for a library provider and 1 otherwise.
        lines.add(Component.translatable("gui.renrovel.process." + ref.pattern().kind()));
        lines.add(Component.translatable("gui.renrovel.pattern_network.origin."
                + (ref.provider() instanceof LibraryBlockEntity ? 2 : 1)));
        var p = ref.provider().patternPosition();
        lines.add(Component.literal("X " + p.getX() + " · Y " + p.getY() + " · Z " + p.getZ()));
        icon.set(DataComponents.LORE, new ItemLore(lines));
        return icon;
    }

    public void refresh(boolean force) {
        if (machine == null || !machine.live() || !(machine.getLevel() instanceof ServerLevel level)) return;
        // Unforced calls within 10 game ticks of the last scan are skipped.
        if (!force && scanned != Long.MIN_VALUE && level.getGameTime() - scanned < 10) return;
        scanned = level.getGameTime();

        var graph = QuantumItemNetwork.discover(level, machine.getBlockPos());
        online = 0; connected = 0;
        for (var receiver : graph.receivers())
            if (level.getBlockEntity(receiver) instanceof LibraryBlockEntity library) { connected++; if (library.patternsAvailable()) online++; }

        var view = CraftingNetwork.inspect(level, machine.getBlockPos());
        status = view.status();
        // Insertion-ordered map keyed by pattern keeps one reference per equal pattern, and
        // display order follows insertion.
        var recipes = new LinkedHashMap<CraftingPattern, CraftingNetwork.PatternRef>();
        if (view.ready()) {
            // Library entries take precedence over other providers of the same pattern
            for (var ref : view.patterns()) if (ref.provider() instanceof LibraryBlockEntity && machine.supportsPattern(ref.pattern()))
                recipes.putIfAbsent(ref.pattern(), ref);
            // Second pass adds supported patterns not already placed by a library pass;
            // putIfAbsent keeps the library reference.
            for (var ref : view.patterns()) if (machine.supportsPattern(ref.pattern()))
                recipes.putIfAbsent(ref.pattern(), ref);
        }
        var list = List.copyOf(recipes.values());
        // Page is re-clamped because the pattern count may have shrunk since the last scan.
        total = list.size(); page = Math.clamp(page, 0, pages() - 1);
        for (int slot = 0; slot < PAGE_SIZE; slot++) {
            // Slot maps to list position: page 2, slot 4 shows entry 22; slots past the end are
            // cleared.
            int index = page * PAGE_SIZE + slot;
            icons.setItem(slot, index < list.size() ? icon(list.get(index)) : ItemStack.EMPTY);
        }
    }
}
