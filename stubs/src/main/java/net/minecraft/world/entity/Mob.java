// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    private boolean noAi, persistenceRequired, aggressive;
    private BlockPos home;
    private int homeRadius = -1;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return new AttributeSupplier.Builder().add(Attributes.MAX_HEALTH).add(Attributes.FOLLOW_RANGE).add(Attributes.MOVEMENT_SPEED);
    }

    protected void registerGoals() { }
    /** Server AI step: runs every tick while the mob has AI. */
    protected void customServerAiStep(ServerLevel level) { }
    @Override public void tick() {
        super.tick();
        if (!noAi && isAlive() && level() instanceof ServerLevel server) customServerAiStep(server);
    }

    /** A dead mob leaves the level. */
    @Override public void die(DamageSource source) { super.die(source); discard(); }

    /**
     * Only returns data in this stub, while Minecraft's Mob also gives a random follow-range bonus
     * here and may make the mob left-handed.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) { return data; }

    @Override public InteractionResult interact(Player player, InteractionHand hand) { return mobInteract(player, hand); }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean removeWhenFarAway(double distance) { return !persistenceRequired; }
    /**
     * Always false in this stub, as nothing here sets the flag, while Minecraft's Mob reads it
     * from synced entity data set through setAggressive.
     */
    public boolean isAggressive() { return aggressive; }
    protected SoundEvent getAmbientSound() { return null; }

    public boolean hasHome() { return homeRadius >= 0; }
    public void setHomeTo(BlockPos pos, int radius) { home = pos; homeRadius = radius; }
    public boolean isWithinHome(BlockPos pos) { return !hasHome() || home.distSqr(pos) < (double) homeRadius * homeRadius; }
}
