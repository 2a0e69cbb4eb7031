/*
 * Keeps, in server saved data, a set of pattern archives keyed by UUID. Each archive holds pattern
 * items under increasing ids. It also keeps a revision that changes on every insert or take, a
 * list of unique patterns that is rebuilt only after such a change, and a placement claim that
 * ties the archive to one block position in one dimension. Saving writes snapshots that leave out
 * the revision and the cached list. Loading skips archives with bad UUIDs and entries that are not
 * valid.
 */
package pt.renrovel.library;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import pt.renrovel.RenroVel;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.crafting.CraftingPattern;
import pt.renrovel.crafting.PatternProvider;

public final class LibraryArchives extends SavedData {
    public record Stored(int id, ItemStack item) {
        static final Codec<Stored> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("id").forGetter(Stored::id),
                ItemStack.CODEC.fieldOf("item").forGetter(Stored::item)
        ).apply(i, Stored::new));

        /**
         * Each stored stack is cut down to a count of one, so any quantity given to the archive is
         * dropped.
         */
        public Stored {
            item = item.copyWithCount(1);
        }

        /**
         * Callers get a copy, so changes on their side cannot reach the stored stack.
         */
        public ItemStack item() {
            return item.copy();
        }
    }

    /**
     * The saved form of an archive. position is the packed BlockPos long. The revision is not
     * saved, so it starts again at 0 after loading.
     */
    private record Snapshot(String id, String dimension, long position, boolean placed,
                            int next, List<Stored> entries) {
        static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Snapshot::id),
                Codec.STRING.fieldOf("dimension").forGetter(Snapshot::dimension),
                Codec.LONG.fieldOf("position").forGetter(Snapshot::position),
                Codec.BOOL.fieldOf("placed").forGetter(Snapshot::placed),
                Codec.INT.fieldOf("next").forGetter(Snapshot::next),
                Stored.CODEC.listOf().fieldOf("entries").forGetter(Snapshot::entries)
        ).apply(i, Snapshot::new));
    }

    /**
     * Wraps the list of snapshots in an "archives" field and converts with read and snapshots.
     */
    public static final Codec<LibraryArchives> CODEC = Snapshot.CODEC.listOf().fieldOf("archives").codec()
            .xmap(LibraryArchives::read, LibraryArchives::snapshots);
    public static final SavedDataType<LibraryArchives> TYPE =
            new SavedDataType<>(RenroVel.id("pattern_archives"), LibraryArchives::new, CODEC, null);

    public final class Archive {
        private String dimension = "";
        private long position;
        private boolean placed;
        /**
         * Ids start at 1 and only go up. An id freed by take is never handed out again.
         */
        private int next = 1;
        private int revision;
        private final NavigableMap<Integer, Stored> entries = new TreeMap<>();
        /**
         * It starts at -1 while revision starts at 0, so the first catalogue call always builds
         * the list.
         */
        private int indexedAt = -1;
        private List<PatternProvider.Installed> catalogue = List.of();

        public int size() {
            return entries.size();
        }

        public int revision() {
            return revision;
        }

        public List<Stored> entries() {
            return List.copyOf(entries.values());
        }

        public ItemStack item(int id) {
            Stored e = entries.get(id);
            return e == null ? ItemStack.EMPTY : e.item.copy();
        }

        public CraftingPattern pattern(int id) {
            Stored e = entries.get(id);
            return e == null ? null : Autocrafting.pattern(e.item);
        }

        public int insert(ItemStack item) {
            // Refuses items that are not patterns, and stops once next reaches Integer.MAX_VALUE,
            // returning -1. In an empty archive the first insert returns 1. If that entry is taken
            // and another item is inserted, the new id is 2.
            if (Autocrafting.pattern(item) == null || next == Integer.MAX_VALUE) return -1;
            int id = next++;
            entries.put(id, new Stored(id, item));
            changed();
            return id;
        }

        public ItemStack take(int id) {
            Stored e = entries.remove(id);
            if (e == null) return ItemStack.EMPTY;
            changed();
            return e.item.copy();
        }

        public List<PatternProvider.Installed> catalogue() {
            if (indexedAt != revision) {
                // Chaves por igualdade estrutural (records): padrões com a mesma assinatura
                // aparecem uma só vez, mantendo a primeira entrada.
                LinkedHashMap<Signature, PatternProvider.Installed> unique = new LinkedHashMap<>();
                // The TreeMap gives entries in ascending id order, so among duplicates the entry
                // with the lowest id is kept.
                for (Stored e : entries.values()) {
                    CraftingPattern p = Autocrafting.pattern(e.item);
                    if (p != null) unique.putIfAbsent(Signature.of(p), new PatternProvider.Installed(e.id, p));
                }
                ArrayList<PatternProvider.Installed> list = new ArrayList<>();
                list.addAll(unique.values());
                // The immutable list is shared by all callers until the next insert or take.
                catalogue = List.copyOf(list);
                indexedAt = revision;
            }
            return catalogue;
        }

        /**
         * Raising the revision makes catalogue() rebuild its list. Only insert and take call this.
         * Placement changes mark the data dirty without touching the revision.
         */
        private void changed() {
            revision++;
            LibraryArchives.this.setDirty();
        }

        public boolean owned(ServerLevel level, BlockPos pos) {
            return placed
                    && position == pos.asLong()
                    && dimension.equals(level.dimension().identifier().toString());
        }

        /**
         * A placed archive only confirms a claim at its own position. An unplaced archive records
         * the given dimension and position.
         */
        private boolean claim(ServerLevel level, BlockPos pos) {
            if (placed) return owned(level, pos);
            dimension = level.dimension().identifier().toString();
            position = pos.asLong();
            placed = true;
            LibraryArchives.this.setDirty();
            return true;
        }

        /**
         * Only a call from the owning position clears placed. The stored position and dimension
         * are left as they were.
         */
        public void release(ServerLevel level, BlockPos pos) {
            if (owned(level, pos)) {
                placed = false;
                LibraryArchives.this.setDirty();
            }
        }
    }

    /**
     * Assinatura com igualdade estrutural; duas assinaturas iguais representam
     * o mesmo padrão.
     */
    private record Signature(Object recipe, String kind, List<ItemVariant> samples,
                             ItemVariant result, int count) {
        /**
         * ItemVariant ignores stack counts, so the result count is stored apart. The counts of the
         * samples play no part in equality.
         */
        static Signature of(CraftingPattern p) {
            return new Signature(p.recipe(), p.kind(), p.samples().stream().map(ItemVariant::of).toList(),
                    ItemVariant.of(p.result()), p.result().getCount());
        }
    }

    private final Map<UUID, Archive> archives = new HashMap<>();

    public static LibraryArchives get(ServerLevel level) {
        // The data always lives on the overworld, whatever level is passed in, so one set of
        // archives serves every dimension.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Reserva o arquivo lógico; devolve null se já estiver colocado noutra posição. */
    public Archive claim(UUID id, ServerLevel level, BlockPos pos) {
        // A new archive starts unplaced, so a first claim always succeeds. Null only happens for
        // an archive already placed at another position or in another dimension.
        Archive archive = archives.computeIfAbsent(id, k -> new Archive());
        return archive.claim(level, pos) ? archive : null;
    }

    public Archive owned(UUID id, ServerLevel level, BlockPos pos) {
        // Unlike claim, this never creates an archive.
        Archive a = archives.get(id);
        return a != null && a.owned(level, pos) ? a : null;
    }

    private List<Snapshot> snapshots() {
        ArrayList<Snapshot> out = new ArrayList<>();
        archives.forEach((id, a) -> out.add(new Snapshot(id.toString(), a.dimension, a.position,
                a.placed, a.next, a.entries())));
        return out;
    }

    private static LibraryArchives read(List<Snapshot> data) {
        LibraryArchives out = new LibraryArchives();
        for (Snapshot s : data) {
            UUID id;
            // A snapshot whose id is not a valid UUID is dropped whole.
            try {
                id = UUID.fromString(s.id);
            } catch (IllegalArgumentException e) {
                continue;
            }
            Archive a = out.new Archive();
            a.dimension = s.dimension;
            a.position = s.position;
            a.placed = s.placed;
            a.next = Math.max(1, s.next);
            for (Stored e : s.entries) {
                // Entries with an id of 0 or less, an id of Integer.MAX_VALUE, or an empty item
                // are dropped. next is raised past the highest id kept. For example, a saved next
                // of 3 with an entry of id 7 loads with next at 8.
                if (e.id <= 0 || e.id == Integer.MAX_VALUE || e.item.isEmpty()) continue;
                a.entries.put(e.id, e);
                a.next = Math.max(a.next, e.id + 1);
            }
            out.archives.put(id, a);
        }
        return out;
    }
}
