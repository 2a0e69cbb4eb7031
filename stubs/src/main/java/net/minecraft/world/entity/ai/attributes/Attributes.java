// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32);
    public static final Holder<Attribute> GRAVITY = register("gravity", 0.08);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0);
    public static final Holder<Attribute> MAX_ABSORPTION = register("max_absorption", 0);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7);
    public static final Holder<Attribute> SCALE = register("scale", 1);
    public static final Holder<Attribute> SPAWN_REINFORCEMENTS_CHANCE = register("spawn_reinforcements", 0);

    /** A direct holder: attributes have no registry in the stand-in. */
    private static Holder<Attribute> register(String name, double defaultValue) {
        Attribute attribute = new Attribute(name, defaultValue);
        // Unlike Minecraft's registered reference holders, these have no key and match no tag, and
        // toString gives the bare name.
        return new Holder<>() {
            @Override public Attribute value() { return attribute; }
            @Override public boolean is(TagKey<Attribute> tag) { return false; }
            @Override public Optional<ResourceKey<Attribute>> unwrapKey() { return Optional.empty(); }
            @Override public String toString() { return name; }
        };
    }
}
