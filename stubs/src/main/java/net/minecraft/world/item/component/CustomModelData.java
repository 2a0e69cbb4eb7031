// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public static final CustomModelData EMPTY = new CustomModelData(List.of(), List.of(), List.of(), List.of());

    /** The colour at index, or null past the list. */
    public Integer getColor(int index) { return index >= 0 && index < colors.size() ? colors.get(index) : null; }
}
