// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) { this.attribute = attribute; this.baseValue = baseValue; }

    public void setBaseValue(double value) { baseValue = value; }

    public double getValue() {
        double value = baseValue;
        // This only adds amounts and never clamps, while Minecraft also applies multiply
        // operations and the attribute's range.
        for (AttributeModifier modifier : modifiers.values()) value += modifier.amount();
        return value;
    }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }
    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }
}
