/*
 * Keeps one shared map from a Data Center UUID to its archive of item rows, saved in the
 * overworld's data storage. The codec flattens each archive into its id, dimension string, packed
 * position, placed flag and item/amount list. A block binds to its archive with claim and later
 * finds it with owned, and both calls require the stored dimension and position to match the
 * caller's. Each archive exposes its rows as a Fabric item Storage that an online supplier
 * switches on or off. Each row is a snapshot participant, so a row created, filled or emptied
 * inside a transaction is added to or dropped from the map as that transaction aborts or commits,
 * and the data is marked dirty on the final commit.
 */
package pt.renrovel.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.ObjLongConsumer;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StoragePreconditions;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.fabricmc.fabric.api.transfer.v1.transaction.base.SnapshotParticipant;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumStorageBlockEntity;

/**
 * Internal terminal contents owned by one live Data Center block. Stock and its online/offline
 * visibility roll back, commit or persist with the transaction that contains the item movement.
 */
public final class DataCenterArchives extends SavedData {
    /**
     * Saved form of one row: the item as a stack, with the count kept separately as a long.
     */
    private record Stock(ItemStack item, long amount) {
        static final Codec<Stock> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStack.CODEC.fieldOf("item").forGetter(Stock::item),
                Codec.LONG.fieldOf("amount").forGetter(Stock::amount)
        ).apply(i, Stock::new));
    }

    /**
     * Saved form of one archive: position is the BlockPos.asLong packing and dimension is the
     * level identifier string, both exactly as claim writes them.
     */
    private record Stored(UUID id, String dimension, long position, boolean placed, List<Stock> stock) {
        static final Codec<Stored> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Stored::id),
                Codec.STRING.fieldOf("dimension").forGetter(Stored::dimension),
                Codec.LONG.fieldOf("position").forGetter(Stored::position),
                Codec.BOOL.fieldOf("placed").forGetter(Stored::placed),
                Stock.CODEC.listOf().fieldOf("stock").forGetter(Stored::stock)
        ).apply(i, Stored::new));
    }

    /**
     * The whole saved data is a list under "archives", converted to and from the live map by load
     * and save.
     */
    private static final Codec<DataCenterArchives> CODEC =
            Stored.CODEC.listOf().<List<Stored>>fieldOf("archives").codec()
                    .xmap(DataCenterArchives::load, DataCenterArchives::save);
    /**
     * A fresh world gets an empty instance from the no-argument constructor, and a saved one is
     * read back through CODEC.
     */
    private static final SavedDataType<DataCenterArchives> TYPE = new SavedDataType<>(
            RenroVel.id("data_center_archives"), DataCenterArchives::new, CODEC, null);
    /**
     * Insertion-ordered, so save writes archives in the order they were first claimed or loaded.
     */
    private final Map<UUID, Archive> archives = new java.util.LinkedHashMap<>();

    /**
     * Always reads the overworld's data storage, so every dimension shares one instance, and the
     * first call creates an empty one.
     */
    public static DataCenterArchives get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Join one Data Center block (matching id and dimension+position) to its internal terminal. */
    public Archive claim(UUID id, ServerLevel level, BlockPos pos) {
        // An unknown id gets a new, unbound, empty archive.
        var archive = archives.computeIfAbsent(id, key -> new Archive());
        // An archive already bound is returned only to the block at the same dimension and
        // position, so a second block presenting the same id elsewhere gets null.
        if (archive.placed) return archive.owned(level, pos) ? archive : null;
        // Binding an unplaced archive, including one released earlier, keeps its rows, so the
        // stock follows the id to the new location.
        archive.dimension = level.dimension().identifier().toString();
        archive.position = pos.asLong();
        archive.placed = true;
        setDirty();
        return archive;
    }

    /**
     * Looks up without creating or binding, so it returns null for an unknown id, a released
     * archive or a location mismatch.
     */
    public Archive owned(UUID id, ServerLevel level, BlockPos pos) {
        var archive = archives.get(id);
        return archive != null && archive.owned(level, pos) ? archive : null;
    }

    private List<Stored> save() {
        var result = new ArrayList<Stored>();
        archives.forEach((id, archive) -> {
            var stock = new ArrayList<Stock>();
            // Archive.forEach skips zero-amount rows, so rows emptied but not yet removed are not
            // written.
            archive.forEach((item, amount) -> stock.add(new Stock(item.toStack(), amount)));
            result.add(new Stored(id, archive.dimension, archive.position, archive.placed, stock));
        });
        return result;
    }

    /**
     * Entries with a non-positive amount or an empty stack are dropped, a repeated variant in one
     * entry replaces the earlier row, and a repeated id replaces the earlier archive.
     */
    private static DataCenterArchives load(List<Stored> saved) {
        var result = new DataCenterArchives();
        for (var entry : saved) {
            // Created through this instance, so the archive's later setDirty calls mark the loaded
            // data and not some other instance.
            var archive = result.new Archive();
            archive.dimension = entry.dimension;
            archive.position = entry.position;
            archive.placed = entry.placed;
            for (var stock : entry.stock) {
                if (stock.amount <= 0 || stock.item.isEmpty()) continue;
                var variant = ItemVariant.of(stock.item);
                archive.rows.put(variant, archive.new Row(variant, stock.amount));
            }
            result.archives.put(entry.id, archive);
        }
        return result;
    }

    /**
     * An inner class, so its setDirty calls reach the owning saved data.
     */
    public final class Archive {
        /**
         * A row created by an insert joins this map only inside Row.insert, after its snapshot is
         * taken.
         */
        final Map<ItemVariant, Row> rows = new java.util.LinkedHashMap<>();
        private String dimension = "";
        private long position;
        private boolean placed;

        private boolean owned(ServerLevel level, BlockPos pos) {
            // Needs the placed flag as well as an exact match of packed position and dimension
            // string.
            return placed && position == pos.asLong()
                    && dimension.equals(level.dimension().identifier().toString());
        }

        /** Unbinds the archive from this block while keeping its stock for a later claim. */
        public void release(ServerLevel level, BlockPos pos) {
            // Only the owning location can release, and clearing placed lets a later claim from
            // any location rebind the same stock.
            if (!owned(level, pos)) return;
            placed = false;
            setDirty();
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }

        public long count(ItemVariant variant) {
            var row = rows.get(variant);
            // Reads the live amount, so inside an open transaction this includes uncommitted
            // moves.
            return row == null ? 0L : row.amount;
        }

        public long total() {
            long count = 0L;
            // Sums through TerminalNetwork.addCounts rather than a plain addition.
            for (var row : rows.values()) count = TerminalNetwork.addCounts(count, row.amount);
            return count;
        }

        public void forEach(ObjLongConsumer<ItemVariant> consumer) {
            rows.forEach((variant, row) -> {
                // Zero-amount rows can stay in the map until their transaction's final commit
                // removes them, so they are skipped here.
                if (row.amount > 0L) consumer.accept(variant, row.amount);
            });
        }

        /**
         * The supplier is asked on every call, so one Storage object stops accepting and offering
         * items as soon as it reports false.
         */
        public Storage<ItemVariant> storage(BooleanSupplier online) {
            return new Storage<>() {
                @Override
                public long insert(ItemVariant variant, long amount, TransactionContext transaction) {
                    StoragePreconditions.notBlankNotNegative(variant, amount);
                    // Nothing moves while offline, for a zero request, or for an item
                    // QuantumStorageBlockEntity.acceptsItem rejects.
                    if (!online.getAsBoolean() || amount == 0L
                            || !QuantumStorageBlockEntity.acceptsItem(variant.toStack())) return 0L;
                    var row = rows.get(variant);
                    // A new row is not put into the map here; Row.insert puts it after
                    // snapshotting, so an aborted insert removes it again.
                    if (row == null) row = new Row(variant, 0L);
                    return row.insert(variant, amount, transaction);
                }

                @Override
                public long extract(ItemVariant variant, long amount, TransactionContext transaction) {
                    StoragePreconditions.notBlankNotNegative(variant, amount);
                    var row = rows.get(variant);
                    // Nothing moves from an absent row or while offline.
                    return row == null || !online.getAsBoolean() ? 0L
                            : row.extract(variant, amount, transaction);
                }

                @Override
                public Iterator<StorageView<ItemVariant>> iterator() {
                    // Offline, the storage presents no contents at all.
                    if (!online.getAsBoolean()) return List.<StorageView<ItemVariant>>of().iterator();
                    // Views are collected into a list first, so rows removed by a commit while a
                    // caller is still iterating don't disturb the iteration.
                    var views = new ArrayList<StorageView<ItemVariant>>();
                    for (var record : rows.values()) {
                        // Rows emptied in a pending transaction are not shown.
                        if (record.amount > 0L) {
                            views.add(new StorageView<>() {
                                @Override
                                public boolean isResourceBlank() {
                                    return record.isResourceBlank();
                                }

                                @Override
                                public ItemVariant getResource() {
                                    return record.getResource();
                                }

                                @Override
                                public long getAmount() {
                                    return record.getAmount();
                                }

                                @Override
                                public long getCapacity() {
                                    return record.getCapacity();
                                }

                                @Override
                                public long extract(ItemVariant variant, long max,
                                                    TransactionContext transaction) {
                                    // The online state is checked again at extract time, because a
                                    // view can be used after the iterator was created.
                                    return online.getAsBoolean()
                                            ? record.extract(variant, max, transaction) : 0L;
                                }
                            });
                        }
                    }
                    return views.iterator();
                }
            };
        }

        /**
         * Captures the amount and whether the row was in the map when the transaction first
         * touched it.
         */
        private record RowState(long amount, boolean present) {}

        /**
         * Holds one variant with capacity Long.MAX_VALUE and joins Fabric transactions through its
         * snapshots.
         */
        final class Row extends SnapshotParticipant<RowState> implements SingleSlotStorage<ItemVariant> {
            private final ItemVariant variant;
            /**
             * Package-visible so Archive and load can read and set it directly.
             */
            long amount;

            Row(ItemVariant variant, long amount) {
                this.variant = variant;
                this.amount = amount;
            }

            @Override
            public boolean isResourceBlank() {
                // An emptied row reports blank, and getResource then returns the blank variant, so
                // it looks like an empty slot.
                return amount == 0L;
            }

            @Override
            public ItemVariant getResource() {
                return amount == 0L ? ItemVariant.blank() : variant;
            }

            @Override
            public long getAmount() {
                return amount;
            }

            @Override
            public long getCapacity() {
                return Long.MAX_VALUE;
            }

            @Override
            public long insert(ItemVariant requested, long max, TransactionContext transaction) {
                if (!variant.equals(requested)) return 0L;
                // Caps the move so the amount never passes Long.MAX_VALUE: with amount at
                // MAX_VALUE minus 5 and max 10, moved is 5.
                long moved = Math.min(max, Long.MAX_VALUE - amount);
                if (moved > 0L) {
                    // The snapshot must be taken before the put and the change, so it records the
                    // row's earlier presence and amount.
                    updateSnapshots(transaction);
                    rows.put(variant, this);
                    amount += moved;
                }
                return moved;
            }

            @Override
            public long extract(ItemVariant requested, long max, TransactionContext transaction) {
                if (!variant.equals(requested)) return 0L;
                // With amount 3 and max 10, moved is 3; the row drops to 0 but stays in the map
                // until the final commit.
                long moved = Math.min(max, amount);
                if (moved > 0L) {
                    updateSnapshots(transaction);
                    amount -= moved;
                }
                return moved;
            }

            @Override
            protected RowState createSnapshot() {
                // Identity comparison, so a row that insert has not yet put reports not present.
                return new RowState(amount, rows.get(variant) == this);
            }

            @Override
            protected void readSnapshot(RowState old) {
                amount = old.amount;
                // remove(key, value) removes the entry only while it maps to this row, so a
                // different row for the same variant is left alone.
                if (!old.present) rows.remove(variant, this);
            }

            @Override
            protected void onFinalCommit() {
                // An empty row is dropped only once the outermost transaction commits, and any
                // committed change marks the data for saving.
                if (amount == 0L) rows.remove(variant, this);
                setDirty();
            }
        }
    }
}
