/*
 * Stores, per player UUID, the dimension id, position and rotation to send them back to, plus one
 * optional gateway position, as saved data in the overworld's data storage so every dimension
 * shares one instance. Each mutator calls setDirty so the change gets saved, and CODEC converts to
 * and from a compound tag through write and read.
 */
package pt.renrovel.dimension;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;

public final class QuantumVisits extends SavedData {
    public record ReturnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
    }

    public static final Codec<QuantumVisits> CODEC = CompoundTag.CODEC.xmap(QuantumVisits::read, QuantumVisits::write);
    public static final SavedDataType<QuantumVisits> TYPE = new SavedDataType<>(RenroVel.id("quantum_visits"), QuantumVisits::new, CODEC, null);
    private final Map<UUID, ReturnPoint> points = new HashMap<>();
    private BlockPos gateway;

    public static QuantumVisits get(MinecraftServer server) {
        // The first call creates and registers an empty instance through TYPE's constructor.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Null when the player has no stored point.
     */
    public ReturnPoint point(UUID id) {
        return points.get(id);
    }

    public void remember(ServerPlayer player) {
        remember(player, player.position());
    }

    public void remember(ServerPlayer player, Vec3 at) {
        restore(player.getUUID(), new ReturnPoint(player.level().dimension().identifier().toString(), at.x, at.y, at.z, player.getYRot(), player.getXRot()));
    }

    /**
     * A null point deletes the entry, so callers clear a return point through the same path they
     * use to set one.
     */
    public void restore(UUID player, ReturnPoint point) {
        if (point == null) {
            points.remove(player);
        } else {
            points.put(player, point);
        }
        setDirty();
    }

    /**
     * Null until setGateway is called or a saved value is loaded.
     */
    public BlockPos gateway() {
        return gateway;
    }

    public void setGateway(BlockPos pos) {
        // immutable keeps later changes to a mutable position passed in from altering the stored
        // gateway.
        gateway = pos.immutable();
        setDirty();
    }

    private CompoundTag write() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        points.forEach((id, point) -> {
            CompoundTag e = new CompoundTag();
            e.putString("player", id.toString());
            e.putString("dimension", point.dimension);
            e.putDouble("x", point.x);
            e.putDouble("y", point.y);
            e.putDouble("z", point.z);
            e.putFloat("yaw", point.yaw);
            e.putFloat("pitch", point.pitch);
            list.add(e);
        });
        root.put("points", list);
        if (gateway != null) {
            // Packed into one long and omitted when unset, which read turns back into null.
            root.putLong("gateway", gateway.asLong());
        }
        return root;
    }

    private static QuantumVisits read(CompoundTag root) {
        QuantumVisits out = new QuantumVisits();
        out.gateway = root.getLong("gateway").map(BlockPos::of).orElse(null);
        for (CompoundTag e : root.getListOrEmpty("points").compoundStream().toList()) {
            try {
                // An entry whose player id is missing or not a valid UUID throws here and is
                // skipped; other missing fields fall back to the overworld at y 80 with zero
                // coordinates and rotation.
                out.points.put(UUID.fromString(e.getStringOr("player", "")), new ReturnPoint(e.getStringOr("dimension", "minecraft:overworld"), e.getDoubleOr("x", 0), e.getDoubleOr("y", 80), e.getDoubleOr("z", 0), e.getFloatOr("yaw", 0), e.getFloatOr("pitch", 0)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }
}
