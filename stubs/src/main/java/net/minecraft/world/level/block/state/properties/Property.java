// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named state property with a fixed, ordered list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) {
        this.name = name; this.type = type; this.values = List.copyOf(values);
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return type; }
    public List<T> getPossibleValues() { return values; }
    public String getName(T value) { return String.valueOf(value); }

    public Optional<T> getValue(String text) {
        for (T value : values) if (getName(value).equals(text)) return Optional.of(value);
        return Optional.empty();
    }

    /**
     * There is no equals or hashCode, so properties match only by identity; Minecraft's compare by
     * name and value class.
     */
    @Override public String toString() { return name; }
}
