/*
 * Shows short-lived portal rifts to players. Once per tick in the End, Overworld and Nether, each
 * level with players and a normal tick rate asks the shared FractureTimeline whether rifts are
 * allowed. In the Overworld it also drives IncursionEvents. Every interval ticks it picks an open
 * spot 7 to 14 blocks from a random living, non-spectator player and sends an Opening packet to
 * clients within 40 blocks. A spot must be in a loaded chunk inside the world border, have three
 * air blocks over a sturdy floor and lie outside any stabilizer rift; incursion spots also need a
 * liquid-free box 2 wide and 8 high.
 */
package pt.renrovel.lore;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.stabilizer.StabilizerHazards;

/** Portal rifts: brief openings shown to nearby players near a random player. */
public final class EndRifts {
	/**
	 * The codec writes dimension, position and the cinematic flag in that order, and the client
	 * must read them in the same order.
	 */
	public record Opening(Identifier dimension, BlockPos pos, boolean cinematic) implements CustomPacketPayload {
		public static final Type<Opening> TYPE = new Type<>(RenroVel.id("end_rift"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Opening> CODEC = StreamCodec.composite(
			Identifier.STREAM_CODEC, Opening::dimension,
			BlockPos.STREAM_CODEC, Opening::pos,
			ByteBufCodecs.BOOL, Opening::cinematic,
			Opening::new);

		/**
		 * Plain rifts last 80 ticks, while cinematic ones use the incursion's cinematic length.
		 */
		public int duration() { return cinematic ? IncursionEvents.CINEMATIC : DURATION; }
		@Override public Type<Opening> type() { return TYPE; }
	}

	/**
	 * INCURSION_HEIGHT and INCURSION_WIDTH size the clearance box that incursion spots need.
	 */
	public static final int DURATION = 80, INCURSION_HEIGHT = 8, INCURSION_WIDTH = 2;
	public static final double BASE_OFFSET = 0.1;
	/** Ticks between attempts, never fewer than DURATION; 0 disables them. */
	public static final GameRule<Integer> INTERVAL = GameRuleBuilder.forInteger(600)
		.range(0, 72000).buildAndRegister(RenroVel.id("end_rift_interval"));

	public static void initialize() {
		// The payload type must be registered before canSend can report that a client accepts it.
		PayloadTypeRegistry.clientboundPlay().register(Opening.TYPE, Opening.CODEC);
		IncursionEvents.initialize();
		ServerTickEvents.END_SERVER_TICK.register(FractureTimeline::observeDragon);
		ServerTickEvents.END_LEVEL_TICK.register(EndRifts::tick);
	}

	private static void tick(ServerLevel level) {
		// Levels without players, or with a frozen or stepped tick rate, are skipped entirely.
		if (level.players().isEmpty() || !level.tickRateManager().runsNormally()) return;
		var dimension = level.dimension();
		if (!dimension.equals(Level.END) && !dimension.equals(Level.OVERWORLD) && !dimension.equals(Level.NETHER)) return;
		var timeline = FractureTimeline.get(level.getServer());
		// The timeline uses Overworld time so that all three dimensions share one clock, while the
		// interval check below uses this level's own time.
		var now = level.getServer().overworld().getGameTime();
		if (!timeline.allowsRifts(dimension, now)) return;
		// Incursions advance only from the Overworld tick, so they step once per server tick.
		if (dimension.equals(Level.OVERWORLD)) IncursionEvents.tick(level, timeline, now);
		var interval = level.getGameRules().get(INTERVAL);
		// The interval is never under 80 ticks; for example, 30 is raised to 80 and 600 fires
		// whenever this level's game time is a multiple of 600.
		if (interval == 0 || level.getGameTime() % Math.max(interval, DURATION) != 0) return;
		// nextInt(8) gives a radius from 7 to 14 blocks.
		var pos = findOpening(level, 7, 8, false);
		if (pos != null) show(level, pos, false);
	}

	/**
	 * radiusRange must be positive for nextInt. All 12 attempts share one randomly chosen player,
	 * and the method returns null if every attempt fails.
	 */
	static BlockPos findOpening(ServerLevel level, int minRadius, int radiusRange, boolean incursion) {
		var players = level.players().stream().filter(player -> player.isAlive() && !player.isSpectator()).toList();
		if (players.isEmpty()) return null;
		var random = level.getRandom();
		var origin = players.get(random.nextInt(players.size())).blockPosition();
		for (var attempt = 0; attempt < 12; attempt++) {
			var angle = random.nextDouble() * Math.PI * 2.0;
			var radius = minRadius + random.nextInt(radiusRange);
			// The offset is rounded to whole blocks; for example, angle 0 and radius 10 give x+10,
			// z+0.
			var x = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
			var z = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
			// The player's Y is the centre of the vertical search.
			var pos = openingAt(level, origin.getY(), x, z, incursion);
			if (pos != null && !StabilizerHazards.get(level).containsRift(level, pos)) return pos;
		}
		return null;
	}

	static void show(ServerLevel level, BlockPos pos, boolean cinematic) {
		var opening = new Opening(level.dimension().identifier(), pos, cinematic);
		var origin = Vec3.atBottomCenterOf(pos);
		// 1,600 is 40 squared, so only clients within 40 blocks that registered the payload get
		// it.
		for (var player : level.players())
			if (player.distanceToSqr(origin) <= 1_600.0 && ServerPlayNetworking.canSend(player, Opening.TYPE))
				ServerPlayNetworking.send(player, opening);
	}

	/** Only considers loaded terrain so checks never force-generate chunks. */
	static BlockPos openingAt(ServerLevel level, int y, int x, int z, boolean incursion) {
		// x >> 4 floors negative coordinates (x = -1 gives chunk -1), and getChunkNow returns null
		// for unloaded chunks instead of loading them.
		var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
		if (chunk == null) return null;
		var pos = new BlockPos.MutableBlockPos(x, y, z);
		if (!level.getWorldBorder().isWithinBounds(pos)) return null;
		// Plain rifts need 3 free blocks and incursions need 9, which keeps the top of the search
		// below the build limit.
		var needed = incursion ? INCURSION_HEIGHT + 1 : 3;
		// The scan runs from y+6 down to y-6, clamped to the world (y = 64 checks 70 down to 58),
		// so the highest valid spot wins.
		var top = Math.min(level.getMaxY() - needed, y + 6);
		var bottom = Math.max(level.getMinY() + 1, y - 6);
		for (var current = top; current >= bottom; current--) {
			pos.setY(current);
			// The spot needs three stacked air blocks over a floor with a sturdy top face;
			// incursions also reject a fluid floor and need the clearance box.
			if (chunk.getBlockState(pos).isAir() && chunk.getBlockState(pos.above()).isAir()
					&& chunk.getBlockState(pos.above(2)).isAir()
					&& chunk.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
					&& (!incursion || (chunk.getBlockState(pos.below()).getFluidState().isEmpty()
						&& hasIncursionClearance(level, pos))))
				return pos.immutable();
		}
		return null;
	}

	/**
	 * With a width of 2, halfWidth is 1, so only the four corner columns at ±1 are checked for
	 * loaded chunks before the box is tested.
	 */
	static boolean hasIncursionClearance(ServerLevel level, BlockPos pos) {
		var halfWidth = INCURSION_WIDTH / 2;
		for (var x = -halfWidth; x <= halfWidth; x += INCURSION_WIDTH)
			for (var z = -halfWidth; z <= halfWidth; z += INCURSION_WIDTH)
				if (!level.hasChunkAt(pos.offset(x, 0, z))) return false;
		var center = Vec3.atBottomCenterOf(pos);
		// The box starts 0.1 above the floor surface and is 2 by 8 by 2; it must stay inside the
		// border, touch no collidable block and hold no liquid.
		var minY = center.y + BASE_OFFSET;
		var area = new AABB(center.x - halfWidth, minY, center.z - halfWidth,
			center.x + halfWidth, minY + INCURSION_HEIGHT, center.z + halfWidth);
		return level.getWorldBorder().isWithinBounds(area) && level.noBlockCollision(null, area)
			&& !level.containsAnyLiquid(area);
	}

	private EndRifts() {}
}
