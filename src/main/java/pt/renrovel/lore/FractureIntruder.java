/*
 * A zombie whose stats and name come from a FractureForm held in synced entity data. Natural
 * spawns pick a form from the biome path at 0.42 strength. Incursion spawns go through
 * prepareArrival, which marks the entity managed, enlarges it and keeps it hidden, AI-less and
 * invulnerable for a 70-tick arrival. While managed, each server tick checks that FractureTimeline
 * still owns this UUID, discarding the entity otherwise, and drives a boss bar. On death, the
 * timeline's finish decides whether a player killer gets a core drop and an advancement. The
 * managed flag, the form and the arrival count are saved and restored with the entity.
 */
package pt.renrovel.lore;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class FractureIntruder extends Zombie {
	/**
	 * Ticks of the arrival sequence; the entity appears when 25 remain.
	 */
	private static final int ARRIVAL = 70;
	private static final double INCURSION_SCALE = 1.67;
	/**
	 * Holds the form's ordinal so clients can show the form's name.
	 */
	private static final EntityDataAccessor<Integer> FORM = SynchedEntityData.defineId(FractureIntruder.class, EntityDataSerializers.INT);
	/**
	 * The bar is made before any form is set, so its name is refreshed in prepareArrival and on
	 * load.
	 */
	private final ServerBossEvent boss = new ServerBossEvent(UUID.randomUUID(), getDisplayName(), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
	/**
	 * True only for incursion spawns; it gates the ownership check, the boss bar and the death
	 * rewards.
	 */
	private boolean managed;
	private int arrival;

	public FractureIntruder(EntityType<? extends Zombie> type, Level level) { super(type, level); }

	/**
	 * The default 0 is INTRUDER's ordinal, which matches the default attributes.
	 */
	@Override protected void defineSynchedData(SynchedEntityData.Builder data) { super.defineSynchedData(data); data.define(FORM, 0); }
	public FractureForm form() { return FractureForm.at(entityData.get(FORM)); }
	/**
	 * Gives keys such as entity.renrovel.fracture_form.echo.
	 */
	@Override protected Component getTypeName() { return Component.translatable("entity.renrovel.fracture_form." + form().id()); }

	static AttributeSupplier.Builder attributes() {
		// The defaults use INTRUDER's stats, add 0.55 knockback resistance and never call
		// reinforcements.
		return Zombie.createAttributes().add(Attributes.MAX_HEALTH, FractureForm.INTRUDER.health)
			.add(Attributes.ATTACK_DAMAGE, FractureForm.INTRUDER.damage).add(Attributes.MOVEMENT_SPEED, FractureForm.INTRUDER.speed)
			.add(Attributes.ARMOR, FractureForm.INTRUDER.armor).add(Attributes.KNOCKBACK_RESISTANCE, 0.55)
			.add(Attributes.SPAWN_REINFORCEMENTS_CHANCE, 0.0);
	}

	void prepareArrival(FractureForm form) {
		// Incursions use full strength.
		managed = true; configure(form, 1.0);
		// refreshDimensions is needed for the hitbox to follow the new 1.67 scale.
		getAttribute(Attributes.SCALE).setBaseValue(INCURSION_SCALE); refreshDimensions();
		// Persistence keeps the entity from despawning while the timeline tracks it.
		arrival = ARRIVAL; setNoAi(true); setInvisible(true); setPersistenceRequired();
		boss.setName(getDisplayName()); boss.setVisible(false);
	}

	/**
	 * Health and armor scale with strength, damage keeps 65% of its base plus 35% scaled, and
	 * speed is unchanged. CORRUPTED at 0.42 gets 47.04 health, 7.97 damage and 4.2 armor. Health
	 * is then refilled to the new maximum.
	 */
	void configure(FractureForm form, double strength) {
		entityData.set(FORM, form.ordinal());
		getAttribute(Attributes.MAX_HEALTH).setBaseValue(form.health * strength);
		getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(form.damage * (0.65 + 0.35 * strength));
		getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(form.speed);
		getAttribute(Attributes.ARMOR).setBaseValue(form.armor * strength);
		setHealth(getMaxHealth());
	}

	/** Natural spawns take a biome-based form at reduced strength. */
	@Override public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
		// Other spawn reasons keep the current form and attributes.
		if (reason != EntitySpawnReason.NATURAL) return data;
		// Only the biome path is matched, and a biome without a key falls to SURVEYOR.
		var biome = level.getBiome(blockPosition()).unwrapKey().map(key -> key.identifier().getPath()).orElse("");
		var form = switch (biome) {
			// One in four ruined_islands spawns is INTRUDER and the rest are CORRUPTED.
			case "ruined_islands" -> getRandom().nextInt(4) == 0 ? FractureForm.INTRUDER : FractureForm.CORRUPTED;
			case "singularity_rim" -> FractureForm.SENTINEL;
			case "reclaimed_gardens" -> FractureForm.ECHO;
			default -> FractureForm.SURVEYOR;
		};
		configure(form, 0.42);
		return data;
	}

	@Override protected boolean isSunSensitive() { return false; }
	@Override protected boolean convertsInWater() { return false; }
	/**
	 * The entity takes no damage while the arrival countdown runs.
	 */
	@Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return arrival > 0 || super.isInvulnerableTo(level, source); }
	@Override public boolean convertVillagerToZombieVillager(ServerLevel level, Villager villager) { return false; }

	@Override public void tick() {
		if (level() instanceof ServerLevel level && managed) {
			// Once the timeline no longer owns this UUID, the bar is cleared and the entity
			// removed, and the return skips the vanilla tick.
			if (isAlive() && !FractureTimeline.get(level.getServer()).owns(getUUID())) {
				boss.removeAllPlayers(); discard(); return;
			}
			if (arrival > 0) {
				// From 70, the pre-decrement reveals the entity 45 ticks in, with a teleport
				// sound, and restores AI at tick 70.
				if (--arrival == 25) {
					setInvisible(false);
					level.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.85f, 0.65f);
				}
				if (arrival == 0) setNoAi(false);
			}
			// The bar stays hidden until arrival ends and shows current health over maximum.
			boss.setVisible(arrival == 0 && isAlive()); boss.setProgress(getHealth() / getMaxHealth());
		}
		super.tick();
	}

	@Override public void die(DamageSource source) {
		if (level() instanceof ServerLevel level && managed) {
			// Kill credit is preferred, then the direct damage source, and each counts only if it
			// is a player.
			var killer = getKillCredit() instanceof ServerPlayer credited ? credited : source.getEntity() instanceof ServerPlayer attacker ? attacker : null;
			// finish runs for every managed death and is told whether a player killed it; the core
			// drop and first_incursion advancement need both its true result and a killer.
			if (FractureTimeline.get(level.getServer()).finish(getUUID(), killer != null) && killer != null) {
				spawnAtLocation(level, IncursionEvents.CORE);
				IncursionEvents.award(killer, "lore/first_incursion");
			}
		}
		super.die(source);
	}

	/**
	 * Only managed entities add viewers, but removal runs regardless, which is harmless for
	 * unmanaged ones.
	 */
	@Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); if (managed) boss.addPlayer(player); }
	@Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); boss.removePlayer(player); }

	@Override protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putBoolean("incursion", managed); output.putInt("fracture_form", form().ordinal()); output.putInt("arrival", arrival);
	}

	@Override protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		// A stored form ordinal is clamped into range, and arrival is clamped to 0..70.
		managed = input.getBooleanOr("incursion", false); entityData.set(FORM, FractureForm.at(input.getIntOr("fracture_form", 0)).ordinal());
		// The bar name is refreshed because the loaded form may differ from the one at
		// construction.
		boss.setName(getDisplayName()); arrival = Math.clamp(input.getIntOr("arrival", 0), 0, ARRIVAL);
	}
}
