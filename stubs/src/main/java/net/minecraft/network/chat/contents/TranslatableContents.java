// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) { this.key = key; this.args = args; }

    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    @Override public String text() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args);
    }

    @Override public int hashCode() { return key.hashCode() * 31 + Arrays.hashCode(args); }
}
