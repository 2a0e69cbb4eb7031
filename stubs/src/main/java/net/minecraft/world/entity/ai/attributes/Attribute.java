// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.attributes;

/**
 * No value range or clamping, unlike RangedAttribute.
 */
public class Attribute {
    private final String name;
    private final double defaultValue;

    public Attribute(String name, double defaultValue) { this.name = name; this.defaultValue = defaultValue; }

    public String name() { return name; }
    public double getDefaultValue() { return defaultValue; }
}
