/*
 * Caches cable-network discovery results per server level, keyed by network kind and source
 * position, in an access-ordered map of at most 256 entries. discover runs the caller's search
 * with an Observation that records the chunk-presence checks and live values it read, and reuses
 * an entry only while every recorded check and value still matches the level. Chunk load and
 * unload events and blockChanged drop entries that checked the affected chunk and bump a revision
 * counter, so a search that overlaps an invalidation is returned but not stored. Off the server
 * thread, or on a non-server level, the search runs uncached with a null observation.
 */
package pt.renrovel.network;

import it.unimi.dsi.fastutil.longs.Long2BooleanMap;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import pt.renrovel.crafting.AssemblerBlock;
import pt.renrovel.energy.CableTraversal;
import pt.renrovel.stabilizer.StabilizerPorts;

/**
 * Revisioned server-thread cache for cable-network graphs. Each entry records
 * the chunks and live values that the discovery read and is revalidated
 * against them before reuse.
 */
public final class NetworkGraphCache {
	/** Maximum cached graphs per level; the least recently used entry is evicted first. */
	private static final int MAX_ENTRIES_PER_LEVEL = 256;
	/**
	 * Weak keys let a level's cache be collected once nothing else holds the level.
	 */
	private static final Map<ServerLevel, NetworkGraphCache> LEVELS = new WeakHashMap<>();

	enum Network {
		ENERGY, ITEM
	}

	private record Key(Network network, BlockPos source) {
	}

	/** Dependencies read during one discovery. */
	static final class Observation {
		/**
		 * Packed chunk position to whether it was loaded when first asked; repeat asks in one
		 * discovery reuse that answer.
		 */
		private final Long2BooleanOpenHashMap chunks = new Long2BooleanOpenHashMap();
		private final List<Dependency<?>> dependencies = new ArrayList<>();

		boolean hasChunk(Level level, BlockPos pos) {
			long packed = ChunkPos.pack(pos);
			if (chunks.containsKey(packed))
				return chunks.get(packed);
			boolean present = level.hasChunkAt(pos);
			chunks.put(packed, present);
			return present;
		}

		<T> T observeLive(Function<Level, T> source, T value) {
			dependencies.add(new Dependency<>(source, value));
			return value;
		}
	}

	private record Dependency<T>(Function<Level, T> source, T value) {
		boolean matches(Level level) {
			return Objects.equals(value, source.apply(level));
		}
	}

	private record Entry(CableTraversal.Result<BlockPos> result, Observation observation) {
		boolean matches(Level level) {
			// A chunk that was absent at discovery and is loaded now, or the reverse, fails the
			// match.
			for (ObjectIterator<Long2BooleanMap.Entry> iterator = observation.chunks.long2BooleanEntrySet()
					.fastIterator(); iterator.hasNext();) {
				Long2BooleanMap.Entry dependency = iterator.next();
				ChunkPos chunk = ChunkPos.unpack(dependency.getLongKey());
				if (level.hasChunk(chunk.x(), chunk.z()) != dependency.getBooleanValue())
					return false;
			}
			for (Dependency<?> dependency : observation.dependencies)
				if (!dependency.matches(level))
					return false;
			return true;
		}
	}

	static {
		ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> invalidate(level, chunk.getPos().pack()));
		ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> invalidate(level, chunk.getPos().pack()));
	}

	/**
	 * Access order means get moves an entry to the end, so pollFirstEntry removes the least
	 * recently used one.
	 */
	private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);
	private long revision;

	private NetworkGraphCache() {
	}

	static CableTraversal.Result<BlockPos> discover(Level level, BlockPos source, Network network,
			Function<Observation, CableTraversal.Result<BlockPos>> search) {
		if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread())
			return search.apply(null);
		NetworkGraphCache cache = LEVELS.computeIfAbsent(server, ignored -> new NetworkGraphCache());
		Key key = new Key(network, source.immutable());
		Entry cached = cache.entries.get(key);
		long observedRevision = cache.revision;
		// If an invalidation runs while matches reads the level, the revision no longer equals
		// observedRevision and the search runs again.
		if (cached != null && cached.matches(level) && cache.revision == observedRevision)
			return cached.result;
		observedRevision = cache.revision;
		Observation observation = new Observation();
		CableTraversal.Result<BlockPos> result = search.apply(observation);
		// If the search itself caused a load, unload or block change that invalidated, the result
		// is still returned but not cached.
		if (cache.revision == observedRevision) {
			cache.entries.put(key, new Entry(result, observation));
			while (cache.entries.size() > MAX_ENTRIES_PER_LEVEL)
				cache.entries.pollFirstEntry();
		}
		return result;
	}

	/** Returns whether a Block belongs to this mod's registry. */
	static boolean isQuantumBlock(Block block) {
		return BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("renrovel");
	}

	public static void blockChanged(ServerLevel level, BlockPos pos, BlockState before, BlockState after) {
		if (!level.getServer().isSameThread() || !LEVELS.containsKey(level))
			return;
		// A change of block type counts if either side is an AssemblerBlock or in the renrovel
		// namespace; within one block type only a change in StabilizerPorts.powerBlock counts.
		boolean networkBlockChanged = before.getBlock() != after.getBlock()
				? isNetworkBlock(before.getBlock()) || isNetworkBlock(after.getBlock())
				: StabilizerPorts.powerBlock(before) != StabilizerPorts.powerBlock(after);
		if (networkBlockChanged)
			invalidate(level, ChunkPos.pack(pos));
	}

	private static boolean isNetworkBlock(Block block) {
		return block instanceof AssemblerBlock || isQuantumBlock(block);
	}

	private static void invalidate(ServerLevel level, long chunk) {
		NetworkGraphCache cache = LEVELS.get(level);
		if (cache == null)
			return;
		cache.revision++;
		// Only entries whose discovery checked this chunk are removed; the revision bump still
		// stops any search in progress from storing.
		cache.entries.values().removeIf(entry -> entry.observation.chunks.containsKey(chunk));
	}
}
