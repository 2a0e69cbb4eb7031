// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", 0x33EBFF);
    public static final Holder<MobEffect> HASTE = register("haste", 0xD9C043);
    public static final Holder<MobEffect> STRENGTH = register("strength", 0xFFC700);
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", 0xFDFF84);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", 0xCD5CAB);
    public static final Holder<MobEffect> RESISTANCE = register("resistance", 0x9146F0);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", 0xFF9900);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", 0x98DAC0);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", 0xC2FF66);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", 0xF3CFB9);

    /**
     * Every effect is registered with no attribute modifiers or per-tick behaviour; in Minecraft,
     * speed, strength, regeneration and the others change attributes or act each tick.
     */
    private static Holder<MobEffect> register(String name, int color) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect(MobEffectCategory.BENEFICIAL, color));
    }
}
