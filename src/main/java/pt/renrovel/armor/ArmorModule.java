/*
 * Defines each module type with its maximum level, base QF cost, display colour, optional potion
 * effect (none for SHIELD and INDUCTION) and the armour kinds that accept it.
 */
package pt.renrovel.armor;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

public enum ArmorModule {
    VISION(1, 64, 0x5EE7EE, MobEffects.NIGHT_VISION, ArmorKind.HELMET),
    BREATHING(1, 64, 0x5C9CFF, MobEffects.WATER_BREATHING, ArmorKind.HELMET),
    HASTE(5, 128, 0xFFD46B, MobEffects.HASTE, ArmorKind.HELMET, ArmorKind.LEGS),
    SPEED(5, 128, 0x5BDFB9, MobEffects.SPEED, ArmorKind.LEGS, ArmorKind.BOOTS),
    STRENGTH(5, 192, 0xF786AD, MobEffects.STRENGTH, ArmorKind.CHEST, ArmorKind.LEGS),
    JUMP(5, 64, 0xA1F48E, MobEffects.JUMP_BOOST, ArmorKind.BOOTS),
    RESISTANCE(3, 256, 0xFFB67A, MobEffects.RESISTANCE, ArmorKind.CHEST),
    REGENERATION(3, 512, 0xFF91CB, MobEffects.REGENERATION, ArmorKind.CHEST),
    SLOW_FALLING(1, 64, 0xB5E5FF, MobEffects.SLOW_FALLING, ArmorKind.BOOTS),
    FIRE(1, 128, 0xFF9763, MobEffects.FIRE_RESISTANCE, ArmorKind.CHEST, ArmorKind.BOOTS),
    SHIELD(3, 256, 0xB694FF, null, ArmorKind.CHEST),
    INDUCTION(3, 128, 0x70F3E4, null, ArmorKind.CHEST, ArmorKind.LEGS);

    public final int maxLevel, baseCost, color;
    public final Holder<MobEffect> effect;
    /**
     * Set.of rejects duplicate kinds, so listing a kind twice makes the enum fail to load.
     */
    private final Set<ArmorKind> slots;

    ArmorModule(int max, int cost, int color, Holder<MobEffect> effect, ArmorKind... slots) {
        maxLevel = max; baseCost = cost; this.color = color; this.effect = effect; this.slots = Set.of(slots);
    }

    public boolean accepts(ArmorKind kind) {return slots.contains(kind);}
    /**
     * Cost grows with the square of the level: HASTE at level 3 costs 128 × 9 = 1152.
     */
    public int cost(int level) {return baseCost * level * level;}
    /**
     * Example: FIRE gives "armor_fire_module".
     */
    public String id() {return "armor_" + name().toLowerCase(Locale.ROOT) + "_module";}
    public String suffix(int level) {
        // Level 1 has no suffix, and levels 2 to 5 get "_ii" to "_v"; a level above 5 indexes past
        // the array and throws.
        return level == 1 ? "" : "_" + new String[]{"", "i", "ii", "iii", "iv", "v"}[level];
    }
}
