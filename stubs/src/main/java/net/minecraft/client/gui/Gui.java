// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/** The in-game GUI: the open screen (Minecraft.setScreen changes it) and the HUD, on a WIDTH x HEIGHT canvas. */
public class Gui {
    public static final int WIDTH = 480, HEIGHT = 270;
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() { return screen; }

    public void setScreen(Screen screen) { this.screen = screen; }

    public static class Hud {
        /**
         * This is always false, while Minecraft hides the HUD when F1 toggles hideGui.
         */
        public boolean isHidden() { return false; }
    }
}
