// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    /** Modifiers applied while the effect is active, scaled by amplifier + 1. */
    public record AttributeTemplate(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        public AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), operation); }
    }

    private final MobEffectCategory category;
    private final int color;
    private final List<AttributeTemplate> modifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public List<AttributeTemplate> attributeModifiers() { return modifiers; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        // A second template for the same attribute is kept beside the first; Minecraft stores one
        // per attribute, so a later call replaces the earlier one.
        modifiers.add(new AttributeTemplate(attribute, id, amount, operation));
        return this;
    }
}
