/*
 * Draws a flat console-style button that runs the given Runnable on click. It fills the
 * background, lighter while selected, then draws an outline whose colour follows the state. The
 * message is clipped to six pixels less than the width and centred, and it is drawn muted while
 * inactive.
 */
package pt.renrovel.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Console-styled button shared by the machine screens; selected draws the highlight. */
public final class QuantumLinkButton extends Button {
    private static final int TEXT = 0xFFE1E8EF;
    private static final int MUTED = 0xFF9AA7B7;
    private static final int CYAN = 0xFF46E1DF;
    private static final int VIOLET = 0xFFA881F1;
    /**
     * Set by the owning screen; it only changes the fill and, when neither hovered nor focused,
     * the outline.
     */
    public boolean selected;

    public QuantumLinkButton(int x, int y, int width, int height, Component text, Runnable action) {
        super(x, y, width, height, text, b -> action.run(), DEFAULT_NARRATION);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Inactive is dark, hovered or focused is cyan; otherwise selected shows violet.
        int edge = !active ? 0xFF32404C : !isHovered && !isFocused() ? selected ? VIOLET : 0xFF4C697B : CYAN;
        g.fill(getX(), getY(), getX() + width, getY() + height, selected ? 0xFF24354C : 0xFF15232E);
        g.outline(getX(), getY(), width, height, edge);
        Font font = Minecraft.getInstance().font;
        // Clipping to width - 6 leaves about three pixels each side; a 60-wide button fits 54
        // pixels of text.
        String label = font.plainSubstrByWidth(getMessage().getString(), width - 6);
        // (height - 8) / 2 centres an 8-pixel line: a 20-high button draws its text 6 pixels below
        // the top.
        g.text(font, label, getX() + (width - font.width(label)) / 2, getY() + (height - 8) / 2, active ? TEXT : MUTED, false);
    }
}
