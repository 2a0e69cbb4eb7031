// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** Which keys are held, by HID usage id (225 left shift, 229 right shift); the launcher sets them. */
public final class InputConstants {
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    /**
     * Held only after setKeyDown. Minecraft asks GLFW instead.
     */
    public static synchronized boolean isKeyDown(int key) { return DOWN.contains(key); }

    public static synchronized void setKeyDown(int key, boolean down) { if (down) DOWN.add(key); else DOWN.remove(key); }
}
