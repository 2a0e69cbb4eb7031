package pt.renrovel.echo;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;

import pt.renrovel.RenroVel;

/** An entity type with the matter, energy and ticks an echo operation on it costs. */
public record EchoTarget(EntityType<?> type, int matter, int energy, int ticks) {
    private static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE,
            RenroVel.id("echo_bosses"));
    static final TagKey<EntityType<?>> DISABLED = TagKey.create(Registries.ENTITY_TYPE,
            RenroVel.id("echo_disabled"));

    public static EchoTarget of(EntityType<?> type) {
        if (type == null) return null;
        EchoProfile legacy = EchoProfile.forType(type);
        // Fixed profiles keep their own costs and take precedence over the boss tag.
        if (legacy != null) return new EchoTarget(type, legacy.matter, legacy.energy, legacy.ticks);
        // Bosses are chosen by tag; every other mob is costed by its category.
        if (type.builtInRegistryHolder().is(BOSSES)) return new EchoTarget(type, 32, 262_144, 1_200);
        boolean monster = type.getCategory() == MobCategory.MONSTER;
        // Monsters cost 24, 32,768, 500; every other category 16, 16,384, 360.
        return monster ? new EchoTarget(type, 24, 32_768, 500) : new EchoTarget(type, 16, 16_384, 360);
    }

    /** Fixed sample items first, then spawn eggs and recorded samples; players are never a target. */
    public static EntityType<?> sampleType(ItemStack stack) {
        EchoProfile legacy = EchoProfile.sample(stack);
        if (legacy != null) return legacy.type;
        // Null when the stack is neither a spawn egg nor a sample with a resolvable type.
        EntityType<?> type = stack.getItem() instanceof SpawnEggItem ? SpawnEggItem.getType(stack) : EchoSampleItem.resolve(stack);
        // A player type from any source is rejected.
        return type == EntityTypes.PLAYER ? null : type;
    }

    public static Mob createContext(EntityType<?> type, Level level) {
        // Types whose instance is not a Mob, or that create no instance, give null.
        return type.create(level, new EntitySpawnRequest(EntitySpawnReason.COMMAND, true)) instanceof Mob mob ? mob : null;
    }
}
