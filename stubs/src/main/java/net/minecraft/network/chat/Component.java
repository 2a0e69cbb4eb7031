// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContents();

    /** Untranslated plain text: a translatable part shows its key (no language is loaded). */
    String getString();

    MutableComponent copy();

    static MutableComponent empty() { return literal(""); }

    static MutableComponent literal(String text) { return new MutableComponent(new ComponentContents.Literal(text)); }

    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key)); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(new TranslatableContents(key, args)); }
}
