// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Named sounds only; nothing plays them. */
public final class SoundEvents {
    public static final SoundEvent ENDERMAN_TELEPORT = create("entity.enderman.teleport");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = create("block.enchantment_table.use");
    public static final SoundEvent BUCKET_FILL = create("item.bucket.fill");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = create("block.respawn_anchor.charge");
    public static final SoundEvent VILLAGER_AMBIENT = create("entity.villager.ambient");
    public static final SoundEvent VILLAGER_HURT = create("entity.villager.hurt");
    public static final SoundEvent VILLAGER_DEATH = create("entity.villager.death");
    public static final Holder<SoundEvent> ARMOR_EQUIP_NETHERITE = holder("item.armor.equip_netherite");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");

    private static SoundEvent create(String name) { return new SoundEvent(Identifier.withDefaultNamespace(name)); }

    private static Holder<SoundEvent> holder(String name) {
        SoundEvent sound = create(name);
        return new Holder<>() {
            public SoundEvent value() { return sound; }
            // Tag checks always give false and unwrapKey is always empty here, unlike Minecraft's
            // registered holders, which carry their key and bound tags.
            public boolean is(TagKey<SoundEvent> tag) { return false; }
            public Optional<ResourceKey<SoundEvent>> unwrapKey() { return Optional.empty(); }
        };
    }
}
