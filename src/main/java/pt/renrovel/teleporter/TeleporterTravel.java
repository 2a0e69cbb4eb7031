/*
 * Moves a player between the overworld and the quantum dimension through a teleporter block
 * entity. A return gateway sends its user back through DimensionTravel.leave. Any other teleporter
 * first finds or builds one shared return gateway in the quantum dimension, recorded in
 * QuantumVisits. It then picks a safe arrival spot on that gateway's floor, charges energy and
 * stores a return point before teleporting. Building writes blocks one at a time and undoes them
 * all if any step fails, and a failed trip refunds the energy and restores the old return point.
 */
package pt.renrovel.teleporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.dimension.DimensionTravel;
import pt.renrovel.dimension.QuantumDimension;
import pt.renrovel.dimension.QuantumVisits;

final class TeleporterTravel {
    /**
     * Each pair is an x and z offset from x 960, z 0, tried in order; for example {20, 16} gives
     * the surface column at x 980, z 16.
     */
    private static final int[][] SITES = {{20, 16}, {-20, 16}, {20, -16}, {-20, -16},
            {28, 0}, {-28, 0}, {0, 28}, {0, -28}};
    /**
     * Highest number of blocks a gateway may be raised above a site's surface when no site fits at
     * ground level.
     */
    private static final int MAX_LIFT = 3;

    /**
     * Returns true only after the player has actually changed dimension; on each failure path
     * except two silent false returns it sets a short cooldown and shows a reason.
     */
    static boolean travel(TeleporterBlockEntity source, ServerPlayer player) {
        if (player.isPassenger() || player.isVehicle()) {
            return fail(player, "dismount");
        }
        if (source.returnGateway()) {
            if (!player.level().dimension().equals(QuantumDimension.KEY)) {
                // A return gateway used outside the quantum dimension does nothing and shows no
                // message.
                return false;
            }
            try {
                DimensionTravel.leave(player);
            } catch (IllegalStateException failure) {
                return fail(player, "blocked");
            }
            // leave can return without throwing yet leave the player in place, so the dimension is
            // checked again.
            if (player.level().dimension().equals(QuantumDimension.KEY)) {
                return fail(player, "blocked");
            }
            player.setPortalCooldown(100);
            sound(player);
            return true;
        }
        if (!player.level().dimension().equals(Level.OVERWORLD)) {
            return fail(player, "world");
        }

        MinecraftServer server = player.level().getServer();
        ServerLevel target = server.getLevel(QuantumDimension.KEY);
        if (target == null) {
            return fail(player, "blocked");
        }
        QuantumVisits visits = QuantumVisits.get(server);
        BlockPos gateway = ensureGateway(target, visits);
        if (gateway == null) {
            return fail(player, "blocked");
        }
        // An arrival spot is needed even for a reused gateway, since its floor may have been
        // blocked since it was built.
        BlockPos feet = arrival(target, gateway);
        if (feet == null) {
            return fail(player, "blocked");
        }

        ServerLevel sourceLevel = player.level();
        QuantumVisits.ReturnPoint previous = visits.point(player.getUUID());
        BlockPos returnFeet = source.getBlockPos().above();
        // The return point is the space above the source block when that is safe, otherwise
        // wherever the player stands.
        var returnAt = DimensionTravel.safe(sourceLevel, returnFeet)
                ? Vec3.atBottomCenterOf(returnFeet)
                : player.position();
        // A simulated extract comes first, so a store holding less than the cost is not drained.
        if (source.energy().extract(TeleporterBlockEntity.TRAVEL_COST, true) != TeleporterBlockEntity.TRAVEL_COST) {
            return false;
        }
        source.energy().extract(TeleporterBlockEntity.TRAVEL_COST, false);
        boolean moved = false;
        // The finally block also runs if teleport throws, refunding the cost and putting back the
        // earlier return point before the exception propagates.
        try {
            visits.remember(player, returnAt);
            player.resetFallDistance();
            player.teleport(new TeleportTransition(target, Vec3.atBottomCenterOf(feet),
                    Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING));
            // Success is judged by comparing the player's level with the target by identity.
            moved = player.level() == target;
        } finally {
            if (!moved) {
                source.energy().receive(TeleporterBlockEntity.TRAVEL_COST, false);
                visits.restore(player.getUUID(), previous);
            }
        }
        if (!moved) {
            return fail(player, "blocked");
        }
        player.resetFallDistance();
        player.setPortalCooldown(100);
        player.sendOverlayMessage(TeleporterBlockEntity.text("arrived"));
        sound(player);
        return true;
    }

    /**
     * Returns the recorded gateway when a return-gateway entity still stands there, or null if
     * that one fails validation, with no rebuild. Only when no such entity is found does it search
     * the sites and build a new one.
     */
    private static BlockPos ensureGateway(ServerLevel level, QuantumVisits visits) {
        BlockPos existing = visits.gateway();
        if (existing != null) {
            loadFootprint(level, existing);
            if (level.getBlockEntity(existing) instanceof TeleporterBlockEntity portal
                    && portal.returnGateway()) {
                return portal.validateNow() ? existing : null;
            }
        }

        // Candidate sites are offsets around x 960, z 0.
        var surfaces = new ArrayList<BlockPos>(SITES.length);
        for (int[] offset : SITES) {
            int x = 960 + offset[0];
            int z = offset[1];
            BlockPos root;
            try {
                root = DimensionTravel.surface(level, x, z);
            } catch (IllegalStateException unavailable) {
                // A column whose surface cannot be found is skipped and also left out of the
                // raised attempts.
                continue;
            }
            loadFootprint(level, root);
            if (placeGateway(level, visits, root, 0)) {
                return root;
            }
            surfaces.add(root);
        }

        // Raised attempts go by height first: every site is tried at lift 1 before any at lift 2.
        for (int lift = 1; lift <= MAX_LIFT; lift++) {
            for (BlockPos surface : surfaces) {
                BlockPos root = surface.above(lift);
                if (placeGateway(level, visits, root, lift)) {
                    return root;
                }
            }
        }
        return null;
    }

    /**
     * First checks that every planned position is loaded-in-border, within build height and air.
     * It then adds foundation blocks under the footprint, places the blocks and keeps them only if
     * the result validates and offers an arrival spot.
     */
    private static boolean placeGateway(ServerLevel level, QuantumVisits visits, BlockPos root, int lift) {
        var plan = plan(root);
        for (BlockPos position : plan.keySet()) {
            if (!level.getWorldBorder().isWithinBounds(position)
                    || level.isOutsideBuildHeight(position) || !level.getBlockState(position).isAir()) {
                return false;
            }
        }
        for (int x = -4; x <= 4; x++) {
            for (int z = -2; z <= 4; z++) {
                // Each foundation column fills down through air for at most lift blocks and stops
                // at the first solid block or the build limit.
                for (int depth = 1; depth <= lift; depth++) {
                    BlockPos position = root.offset(x, -depth, z);
                    if (level.isOutsideBuildHeight(position) || !level.getBlockState(position).isAir()) {
                        break;
                    }
                    plan.put(position, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                }
            }
        }

        // Keys are kept in placement order and map each changed position to the state it replaced,
        // so a rollback touches exactly what was written.
        var placed = new LinkedHashMap<BlockPos, BlockState>();
        for (var entry : plan.entrySet()) {
            // Air entries only reserve empty space; they were checked above but are never written.
            if (entry.getValue().isAir()) {
                continue;
            }
            BlockPos position = entry.getKey();
            BlockState previous = level.getBlockState(position);
            if (!previous.isAir() || !level.setBlock(position, entry.getValue(), Block.UPDATE_CLIENTS)) {
                restoreBlocks(level, placed);
                return false;
            }
            placed.put(position, previous);
        }
        // A built structure that fails validation or leaves no safe arrival spot is torn down
        // again.
        if (!(level.getBlockEntity(root) instanceof TeleporterBlockEntity portal)
                || !portal.validateNow() || arrival(level, root) == null) {
            restoreBlocks(level, placed);
            return false;
        }
        // The gateway is recorded only after a full success, so a rollback leaves no stale
        // position.
        visits.setGateway(root);
        return true;
    }

    private static void restoreBlocks(ServerLevel level, Map<BlockPos, BlockState> placed) {
        placed.forEach((position, state) -> level.setBlock(position, state, Block.UPDATE_CLIENTS));
    }

    /**
     * Searches the two rows at y + 1 and z - 1, z - 2, outward from the centre: side 0 at depth 1
     * and then 2, then x + 1 and x - 1 at depth 1, then at depth 2, and so on to side 4.
     */
    private static BlockPos arrival(ServerLevel level, BlockPos gateway) {
        for (int side = 0; side <= 4; side++) {
            for (int depth = 1; depth <= 2; depth++) {
                BlockPos first = gateway.offset(side, 1, -depth);
                if (DimensionTravel.safe(level, first)) {
                    return first;
                }
                if (side > 0) {
                    BlockPos second = gateway.offset(-side, 1, -depth);
                    if (DimensionTravel.safe(level, second)) {
                        return second;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Lays a deepslate floor with two blocks of clear air above it in front of the gateway, then
     * adds the layout cells facing north.
     */
    private static Map<BlockPos, BlockState> plan(BlockPos root) {
        var plan = new LinkedHashMap<BlockPos, BlockState>();
        for (int x = -4; x <= 4; x++) {
            for (int z = -2; z < 0; z++) {
                plan.put(root.offset(x, 0, z), Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                for (int y = 1; y <= 2; y++) {
                    plan.put(root.offset(x, y, z), Blocks.AIR.defaultBlockState());
                }
            }
        }
        // A cell at a position already in the plan replaces that entry's state but keeps its
        // original place in the iteration order.
        for (TeleporterLayout.Cell cell : TeleporterLayout.CELLS) {
            // The layout's root becomes the return gateway, air stays air, and every other cell
            // becomes an invisible part.
            Block block = cell.block() == Teleporters.ROOT
                    ? Teleporters.RETURN
                    : cell.block() == Blocks.AIR ? Blocks.AIR : Teleporters.RETURN_PART;
            plan.put(TeleporterLayout.position(root, Direction.NORTH, cell), block.defaultBlockState());
        }
        return plan;
    }

    private static void loadFootprint(ServerLevel level, BlockPos root) {
        // Shifting right by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives too; for root x 980, z 16 it loads chunk x 61 with chunk z 0 and 1.
        for (int x = (root.getX() - 4) >> 4; x <= (root.getX() + 4) >> 4; x++) {
            for (int z = (root.getZ() - 2) >> 4; z <= (root.getZ() + 4) >> 4; z++) {
                level.getChunk(x, z);
            }
        }
    }

    /**
     * Failures get a 20-tick portal cooldown against the 100 ticks given after a successful trip.
     */
    private static boolean fail(ServerPlayer player, String reason) {
        player.setPortalCooldown(20);
        player.sendOverlayMessage(TeleporterBlockEntity.text(reason));
        return false;
    }

    private static void sound(ServerPlayer player) {
        // A null player argument makes the sound play for every nearby player, the traveller
        // included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT,
                SoundSource.BLOCKS, 0.65F, 0.75F);
    }

    private TeleporterTravel() {
    }
}
