// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key (HID usage id) whose presses queue up until consumeClick takes them one by one. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name; this.key = key; this.category = category;
        synchronized (ALL) { ALL.add(this); }
    }

    public String getName() { return name; }

    /** Queues one press on every mapping bound to the key (the client calls this when no screen takes it). */
    public static void click(int key) {
        synchronized (ALL) { for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clickCount++; }
    }

    /** Takes one queued press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's name: letters and digits as such, other keys by their code. */
    public Component getTranslatedKeyMessage() {
        // Codes are read as HID usage ids here (4 is A, 30 is 1, 39 is 0). Minecraft's codes are
        // GLFW ones, and its message is the key's localized name.
        if (key >= 4 && key <= 29) return Component.literal(String.valueOf((char) ('A' + key - 4)));
        if (key >= 30 && key <= 39) return Component.literal(String.valueOf((key - 29) % 10));
        return Component.literal("Key " + key);
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
