// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.gui;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/** Collects what a screen or HUD draws; the stand-in draws nothing. */
public class GuiGraphicsExtractor {
    public int guiWidth() { return Gui.WIDTH; }
    public int guiHeight() { return Gui.HEIGHT; }

    /**
     * These bodies are empty, so no fill, text, item or tooltip is recorded; the game's class
     * turns these calls into what is rendered.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) { }
    public void outline(int x, int y, int width, int height, int color) { }
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) { }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) { }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { }
    public void centeredText(Font font, String text, int x, int y, int color) { }
    public void centeredText(Font font, Component text, int x, int y, int color) { }

    public void fakeItem(ItemStack stack, int x, int y) { }
    public void fakeItem(ItemStack stack, int x, int y, int seed) { }
    public void itemDecorations(Font font, ItemStack stack, int x, int y) { }
    public void itemDecorations(Font font, ItemStack stack, int x, int y, String count) { }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { }
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { }
}
