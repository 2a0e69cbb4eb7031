// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public final class ItemLore {
    public static final ItemLore EMPTY = new ItemLore(List.of());
    private final List<Component> lines;

    public ItemLore(List<? extends Component> lines) { this.lines = List.copyOf(lines); }

    public List<Component> lines() { return lines; }

    @Override public boolean equals(Object o) { return o instanceof ItemLore other && lines.equals(other.lines); }
    @Override public int hashCode() { return lines.hashCode(); }
}
