// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private UUID uuid = UUID.randomUUID();
    private int id = IDS.incrementAndGet();
    private boolean removed, invisible, shiftKeyDown;
    private int portalCooldown;
    private double fallDistance;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder data = new SynchedEntityData.Builder(this);
        defineSynchedData(data);
        entityData = data.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder data) { }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    /** Moves the entity into another level (teleport between levels). */
    protected void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public RandomSource getRandom() { return random; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Direction getDirection() { double yaw = Math.toRadians(yRot); return Direction.getApproximateNearest(new Vec3(-Math.sin(yaw), 0, Math.cos(yaw))); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public double distanceToSqr(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other.x, other.y, other.z)); }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return type.getEyeHeight(); }
    public AABB getBoundingBox() { double w = getBbWidth() / 2; return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w); }
    /**
     * Does nothing here; Minecraft recomputes the entity's dimensions and bounding box.
     */
    public void refreshDimensions() { }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getLookAngle() { return getViewVector(1f); }
    /**
     * partialTick is ignored, so the current rotation is always used; Minecraft blends from the
     * previous tick's rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The first non-air block along the view within range (a simple step march), or a miss. */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        // Samples the ray every 0.05 blocks, counts any non-air block as a full cube and ignores
        // fluids; Minecraft clips against exact block shapes, so grazing hits can differ.
        Vec3 eye = getEyePosition(), view = getViewVector(partialTick);
        BlockPos last = BlockPos.containing(eye.x, eye.y, eye.z);
        for (double t = 0; t <= range; t += 0.05) {
            Vec3 at = eye.add(view.scale(t));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last)) continue;
            if (!level.getBlockState(pos).isAir()) {
                Direction face = pos.getX() != last.getX() ? (view.x > 0 ? Direction.WEST : Direction.EAST)
                        : pos.getY() != last.getY() ? (view.y > 0 ? Direction.DOWN : Direction.UP)
                        : (view.z > 0 ? Direction.NORTH : Direction.SOUTH);
                return new BlockHitResult(at, face, pos, false);
            }
            last = pos;
        }
        Vec3 end = eye.add(view.scale(range));
        return BlockHitResult.miss(end, Direction.getApproximateNearest(view).getOpposite(), BlockPos.containing(end.x, end.y, end.z));
    }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    /** Removes the entity; the level drops removed entities. */
    public void discard() { removed = true; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    /**
     * Always false, as this stub has no riding; Minecraft checks for a vehicle or passengers.
     */
    public boolean isPassenger() { return false; }
    public boolean isVehicle() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    /**
     * Only the flag; Minecraft also lets spectators, and teammates who see invisible friends, see
     * the entity.
     */
    public boolean isInvisibleTo(Player player) { return invisible; }
    public void setPortalCooldown(int ticks) { portalCooldown = ticks; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }
    public void resetFallDistance() { fallDistance = 0; }

    public void tick() {
        tickCount++;
        if (portalCooldown > 0) portalCooldown--;
    }

    protected Component getTypeName() { return type.getDescription(); }
    /**
     * Only the type name; Minecraft uses the custom name when set and adds team formatting and a
     * hover event.
     */
    public Component getDisplayName() { return getTypeName(); }

    public DamageSources damageSources() { return level.damageSources(); }
    /**
     * Only removal makes the entity invulnerable here; Minecraft also honours the invulnerable
     * flag and damage-type immunities such as fire.
     */
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return removed; }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public ItemEntity spawnAtLocation(ServerLevel level, Item item) {
        ItemStack stack = new ItemStack(item);
        ItemEntity drop = new ItemEntity(level, x, y, z, stack);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        return drop;
    }

    public void startSeenByPlayer(ServerPlayer player) { }
    public void stopSeenByPlayer(ServerPlayer player) { }

    /** Writes what a chunk save keeps of the entity: its attachments and its own additional data. */
    public void saveWithoutId(ValueOutput output) { AttachmentRegistry.save(attachments, output); addAdditionalSaveData(output); }
    /** Reads saved entity data (a chunk save, a spawn egg's entity data) into this entity. */
    public void load(ValueInput input) { AttachmentRegistry.load(attachments, input); readAdditionalSaveData(input); }
    /**
     * saveWithoutId and load keep no position, motion, rotation or UUID, which Minecraft's entity
     * save writes and reads back.
     */
    protected void addAdditionalSaveData(ValueOutput output) { }
    protected void readAdditionalSaveData(ValueInput input) { }

    // Fabric data attachments.
    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) { return (A) attachments.get(type); }
    public <A> A getAttachedOrElse(AttachmentType<A> type, A fallback) { A value = getAttached(type); return value == null ? fallback : value; }
    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) { return (A) (value == null ? attachments.remove(type) : attachments.put(type, value)); }
}
