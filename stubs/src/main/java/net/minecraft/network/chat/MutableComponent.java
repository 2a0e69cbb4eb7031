// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }

    @Override public String getString() {
        StringBuilder text = new StringBuilder(contents.text());
        for (Component sibling : siblings) text.append(sibling.getString());
        return text.toString();
    }

    @Override public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /**
     * Ignores the formats, where Minecraft's withStyle applies them to the component's style.
     */
    public MutableComponent withStyle(ChatFormatting... formats) { return this; }

    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent c && contents.equals(c.contents) && siblings.equals(c.siblings);
    }

    @Override public int hashCode() { return contents.hashCode() * 31 + siblings.hashCode(); }

    @Override public String toString() { return getString(); }
}
