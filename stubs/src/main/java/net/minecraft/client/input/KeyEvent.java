// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.input;

/** A key press; codes are HID usage ids, as the mod's key mappings use (41 escape, 40 enter, 43 tab). */
public record KeyEvent(int key) {
    /**
     * Minecraft uses GLFW key codes, not these HID ids.
     */
    public static final int ESCAPE = 41, ENTER = 40, BACKSPACE = 42, TAB = 43, KEYPAD_ENTER = 88;

    public boolean isEscape() { return key == ESCAPE; }
    public boolean isConfirmation() { return key == ENTER || key == KEYPAD_ENTER; }
    public boolean isCycleFocus() { return key == TAB; }
}
