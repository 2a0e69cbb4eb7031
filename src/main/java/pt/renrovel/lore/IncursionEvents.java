/*
 * Registers the fracture intruder entity type and the incursion core item, and on each tick call
 * decides whether to spawn an intruder for the timeline's current cycle. A spawn needs a check
 * tick, a non-peaceful level that is dark outside, a due cycle, an opening from EndRifts, and a
 * free space for the entity. Only after the entity has been added does the timeline record it as
 * active; any earlier active intruder is then discarded. award grants a mod advancement in full
 * and is also used by LoreRecords.
 */
package pt.renrovel.lore;

import java.util.UUID;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;

/** Schedules the periodic fracture intruder arrivals. */
public final class IncursionEvents {
    static final int CINEMATIC = 95;
    private static final ResourceKey<EntityType<?>> ENTITY =
            ResourceKey.create(Registries.ENTITY_TYPE, RenroVel.id("fracture_intruder"));
    /**
     * Registered when the class is initialised, with a hitbox 0.68 wide and 2.12 tall.
     */
    public static final EntityType<FractureIntruder> TYPE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            ENTITY,
            EntityType.Builder.of(FractureIntruder::new, MobCategory.MONSTER)
                    .sized(0.68f, 2.12f)
                    .eyeHeight(1.85f)
                    .clientTrackingRange(12)
                    .build(ENTITY));
    private static final ResourceKey<Item> CORE_KEY =
            ResourceKey.create(Registries.ITEM, RenroVel.id("incursion_core"));
    public static final Item CORE = Registry.register(
            BuiltInRegistries.ITEM,
            CORE_KEY,
            new Item(new Item.Properties().setId(CORE_KEY)));

    /**
     * Gives the type its default attributes from FractureIntruder.attributes(). Natural spawns are
     * placed on the ground, using the MOTION_BLOCKING_NO_LEAVES heightmap and the standard monster
     * spawn rules.
     */
    static void initialize() { FabricDefaultAttributeRegistry.register(TYPE, FractureIntruder.attributes());
        SpawnPlacements.register(
                TYPE,
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::checkMonsterSpawnRules);
    }

    static void tick(ServerLevel level, FractureTimeline timeline, long now) {
        // Checks only when game time is a multiple of 40: 1,200 passes, 1,210 returns at once.
        if (now % 40 != 0 || level.getDifficulty() == Difficulty.PEACEFUL || !level.isDarkOutside()) return;
        long cycle = timeline.cycle(now);
        // Once start has recorded this cycle, later checks in the same cycle stop here.
        if (!timeline.due(cycle)) return;
        BlockPos position = EndRifts.findOpening(level, 13, 8, true);
        // With no opening, nothing is recorded and the next check tries again.
        if (position == null) return;
        FractureIntruder intruder = TYPE.create(level, EntitySpawnReason.EVENT);
        if (intruder == null) return;
        Vec3 center = Vec3.atBottomCenterOf(position);
        // The form is chosen from the cycle index before the entity is placed.
        intruder.prepareArrival(FractureForm.cycle(cycle));
        intruder.snapTo(center.x, center.y, center.z, 0f, 0f);
        // If the space is blocked or adding fails, the timeline is left unchanged, so the cycle
        // stays due and is retried 40 ticks later.
        if (!level.noCollision(intruder) || !level.addFreshEntity(intruder)) return;
        // Read before start replaces it.
        UUID previous = timeline.active();
        timeline.start(cycle, intruder.getUUID());
        // The previous intruder is discarded only if it is found in this level as a
        // FractureIntruder.
        if (previous != null && level.getEntity(previous) instanceof FractureIntruder old) old.discard();
        EndRifts.show(level, position, true);
        level.playSound(null, position, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 1.4f, 0.68f);
    }

    /** Grants every remaining criterion of the named mod advancement. */
    public static void award(ServerPlayer player, String advancement) {
        // Does nothing if the advancement id is not loaded on the server.
        var entry = player.level().getServer().getAdvancements().get(RenroVel.id(advancement));
        if (entry == null) return;
        var progress = player.getAdvancements().getOrStartProgress(entry);
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(entry, criterion);
        }
    }

    private IncursionEvents() {}
}
