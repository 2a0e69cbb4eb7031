// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> tags = new ArrayList<>();

    public Tag get(int index) { return tags.get(index); }
    public int size() { return tags.size(); }
    public Tag set(int index, Tag tag) { return tags.set(index, tag); }
    public void add(int index, Tag tag) { tags.add(index, tag); }
    public Tag remove(int index) { return tags.remove(index); }

    public int getIntOr(int index, int fallback) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof NumericTag n ? n.value().intValue() : fallback;
    }

    /** The elements that are compounds. */
    public Stream<CompoundTag> compoundStream() { return tags.stream().filter(t -> t instanceof CompoundTag).map(t -> (CompoundTag) t); }

    public ListTag copy() {
        ListTag out = new ListTag();
        tags.forEach(t -> out.tags.add(t.copy()));
        return out;
    }
}
