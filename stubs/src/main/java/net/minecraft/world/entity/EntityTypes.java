// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;

/** The vanilla entity types the mod names; mobs are plain, their loot comes from entities/<name>. */
public class EntityTypes {
    /**
     * Every type here keeps tracking range 5, while Minecraft gives players 32 and items and orbs
     * 6.
     */
    public static final EntityType<Player> PLAYER = register("player", EntityType.Builder.<Player>of(null, MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f));
    public static final EntityType<ItemEntity> ITEM = register("item", EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", EntityType.Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5f, 0.5f));
    /**
     * These are plain anonymous bodies, not Minecraft's Cow, Pig and fish classes, so they have no
     * species behavior.
     */
    public static final EntityType<PathfinderMob> COW = animal("cow", MobCategory.CREATURE, 0.9f, 1.4f);
    public static final EntityType<PathfinderMob> PIG = animal("pig", MobCategory.CREATURE, 0.9f, 0.9f);
    public static final EntityType<PathfinderMob> CHICKEN = animal("chicken", MobCategory.CREATURE, 0.4f, 0.7f);
    public static final EntityType<PathfinderMob> SHEEP = animal("sheep", MobCategory.CREATURE, 0.9f, 1.3f);
    public static final EntityType<PathfinderMob> COD = animal("cod", MobCategory.WATER_AMBIENT, 0.5f, 0.3f);
    public static final EntityType<PathfinderMob> SALMON = animal("salmon", MobCategory.WATER_AMBIENT, 0.7f, 0.4f);
    public static final EntityType<PathfinderMob> TROPICAL_FISH = animal("tropical_fish", MobCategory.WATER_AMBIENT, 0.5f, 0.4f);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    /**
     * These are plain monsters, not Minecraft's Skeleton, Spider, Creeper and WitherBoss classes.
     */
    public static final EntityType<Monster> SKELETON = monster("skeleton", 0.6f, 1.99f);
    public static final EntityType<Monster> SPIDER = monster("spider", 1.4f, 0.9f);
    public static final EntityType<Monster> CREEPER = monster("creeper", 0.6f, 1.7f);
    public static final EntityType<Monster> WITHER = monster("wither", 0.9f, 3.5f);

    private static EntityType<PathfinderMob> animal(String name, MobCategory category, float width, float height) {
        return register(name, EntityType.Builder.<PathfinderMob>of((type, level) -> new PathfinderMob(type, level) { }, category).sized(width, height));
    }

    private static EntityType<Monster> monster(String name, float width, float height) {
        return register(name, EntityType.Builder.<Monster>of((type, level) -> new Monster(type, level) { }, MobCategory.MONSTER).sized(width, height));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }
}
