/*
 * A persistent trader mob built on the villager merchant base. Its synced job selects its name,
 * its trades, its dialogue lines and whether it shows client particles. Trades for the current job
 * come from ResidentTrades, and a restock deadline is set when they are first built. On the
 * server, every 40 ticks outside trading, all offer uses are reset once the deadline has passed
 * and the deadline is moved RESTOCK_TICKS ahead. Sneak-use cycles through three dialogue lines
 * with a cooldown, and plain use opens trading. The job, the deadline and the dialogue index are
 * saved with the entity.
 */
package pt.renrovel.residents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.LookAtTradingPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.TradeWithPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class QuantumResident extends AbstractVillager {
    /**
     * 12,000 ticks is ten minutes at the game's 20 ticks per second.
     */
    public static final long RESTOCK_TICKS = 12_000L;

    /**
     * Holds the ResidentJob ordinal and syncs it to clients, which need it for the name and the
     * particle style.
     */
    private static final EntityDataAccessor<Integer> JOB = SynchedEntityData.defineId(
            QuantumResident.class,
            EntityDataSerializers.INT
    );

    /**
     * -1 means no deadline yet, and restock does nothing until updateTrades sets one.
     */
    private long restockAt = -1L;
    private long nextDialogue;
    private int dialogue;

    public QuantumResident(EntityType<? extends QuantumResident> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 20.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder data) {
        super.defineSynchedData(data);
        data.define(JOB, 0);
    }

    public ResidentJob job() {
        // An out-of-range ordinal falls back to the energy technician through ResidentJob.at.
        return ResidentJob.at(entityData.get(JOB));
    }

    public void job(ResidentJob job) {
        entityData.set(JOB, job.ordinal());
        // Clearing offers makes the merchant base rebuild them for the new job on the next
        // getOffers call. The restock and dialogue state restarts with them.
        offers = null;
        restockAt = -1L;
        dialogue = 0;
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable("entity.renrovel.resident." + job().id);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the client, only for style-0 jobs, and once every 30 ticks.
        if (level().isClientSide() && job().style == 0 && tickCount % 30 == 0) {
            // The spark sits 0.32 blocks along the body's facing. At yaw 0, sin is 0 and cos is 1,
            // so it appears at z minus 0.32, level with x.
            double angle = Math.toRadians(yBodyRot);
            level().addParticle(
                    ParticleTypes.ELECTRIC_SPARK,
                    getX() + Math.sin(angle) * 0.32D,
                    getY() + 1.55D,
                    getZ() - Math.cos(angle) * 0.32D,
                    0.015D,
                    0.025D,
                    0.015D
            );
        }
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take priority. The two trading goals share priority 1 and outrank panic
        // and wandering.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new TradeWithPlayerGoal(this));
        goalSelector.addGoal(1, new LookAtTradingPlayerGoal(this));
        goalSelector.addGoal(2, new PanicGoal(this, 1.0D));
        goalSelector.addGoal(3, new MoveTowardsRestrictionGoal(this, 0.65D));
        goalSelector.addGoal(4, new WaterAvoidingRandomStrollGoal(this, 0.55D));
        goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(6, new RandomLookAroundGoal(this));
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        // Only positions inside the home area that stand on a sturdy top face count as walk
        // targets. Every other position scores -100, which keeps the mob from pathing there.
        if (isWithinHome(pos) && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
            return super.getWalkTargetValue(pos, level);
        }
        return -100.0F;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Without a home, the resident anchors one at its current block with a radius of 12.
        // getWalkTargetValue then keeps it there.
        if (!hasHome()) setHomeTo(blockPosition(), 12);
        // The check runs every 40 ticks and is skipped while a player is trading, so uses are not
        // reset mid-trade.
        if (tickCount % 40 == 0 && !isTrading()) restock(level.getGameTime());
    }

    public void restock(long now) {
        // Returns early when trades were never built, when there is no deadline, or when the
        // deadline is still in the future.
        if (offers == null || restockAt < 0L || now < restockAt) return;
        for (MerchantOffer offer : offers) offer.resetUses();
        // The next deadline is counted from now, not from the old deadline, so a late check shifts
        // the whole schedule later.
        restockAt = now + RESTOCK_TICKS;
    }

    public long restockAt() {
        return restockAt;
    }

    @Override
    protected void updateTrades(ServerLevel level) {
        // The merchant base creates the offers list before it calls this method, so adding to it
        // here is valid.
        offers.addAll(ResidentTrades.create(job()));
        // A deadline that already exists, for example one loaded from save data, is kept.
        if (restockAt < 0L) restockAt = level.getGameTime() + RESTOCK_TICKS;
    }

    @Override
    public boolean canRestock() {
        return true;
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }

    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        if (level() instanceof ServerLevel level && offer.shouldRewardExp()) {
            // nextInt(3) gives 0 to 2, so each rewarded trade drops 3 to 5 experience.
            ExperienceOrb.award(level, position(), 3 + random.nextInt(3));
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Name tags and spawn eggs go to the default mob handling before the trading checks.
        if (stack.is(Items.NAME_TAG) || stack.getItem() instanceof SpawnEggItem) return super.mobInteract(player, hand);
        if (!isAlive() || isBaby() || isTrading()) return InteractionResult.PASS;
        if (!level().isClientSide()) {
            if (player.isSecondaryUseActive()) {
                // A 30-tick cooldown limits dialogue. Clicks made during it do nothing, yet still
                // report success.
                if (level().getGameTime() >= nextDialogue) {
                    player.sendSystemMessage(Component.translatable("entity.renrovel.resident." + job().id)
                            .append(": ")
                            .append(Component.translatable("dialogue.renrovel." + job().id + "." + dialogue)));
                    // The index cycles 0, 1, 2, 0, which matches the three dialogue keys per job.
                    dialogue = (dialogue + 1) % 3;
                    nextDialogue = level().getGameTime() + 30L;
                }
            } else if (!getOffers().isEmpty()) {
                setTradingPlayer(player);
                // Passing level 1 with showProgressBar false hides the villager level bar.
                openTradingScreen(player, getDisplayName(), 1);
                ((ServerPlayer) player).sendSystemMessage(
                        Component.translatable("message.renrovel.resident.hint"),
                        true
                );
            }
        }
        // SUCCESS_SERVER is returned on both sides, even when nothing happened.
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }

    @Override
    public boolean canBreed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.VILLAGER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.VILLAGER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.VILLAGER_DEATH;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The job is saved by its string id rather than its ordinal, so reordering the enum does
        // not change saved residents.
        output.putString("QuantumJob", job().id);
        output.putLong("QuantumRestockAt", restockAt);
        output.putInt("QuantumDialogue", dialogue);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // JOB is set directly instead of through job(ResidentJob), so the offers and deadline
        // loaded by the base class are kept. A missing or unknown id becomes the energy
        // technician.
        entityData.set(JOB, ResidentJob.from(input.getStringOr("QuantumJob", "energy_technician")).ordinal());
        restockAt = input.getLongOr("QuantumRestockAt", -1L);
        // floorMod keeps the index within 0 to 2. For example, a stored 7 becomes 1 and a stored
        // -1 becomes 2.
        dialogue = Math.floorMod(input.getIntOr("QuantumDialogue", 0), 3);
    }
}
