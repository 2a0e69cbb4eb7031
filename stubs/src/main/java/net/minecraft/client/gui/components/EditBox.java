// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * One line of text (at most maxLength characters, default 32), typed at its end while focused; Backspace
 * removes the last character. Every change of the value, setValue included, runs the responder.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private boolean canLoseFocus = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) setValue(value);
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setCanLoseFocus(boolean canLoseFocus) { this.canLoseFocus = canLoseFocus; }
    /**
     * These ignore their argument here, unlike Minecraft's EditBox, which draws the hint and text
     * colour.
     */
    public void setHint(Component hint) { }
    public void setCentered(boolean centered) { }
    public void setTextColor(int color) { }

    @Override public void setFocused(boolean focused) { if (focused || canLoseFocus) super.setFocused(focused); }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { setFocused(true); }

    private boolean editable() { return active && visible && isFocused(); }

    @Override public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled here; Minecraft's box also moves the cursor, selects, copies
        // and pastes.
        if (!editable() || event.key() != KeyEvent.BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override public boolean charTyped(char character) {
        if (!editable() || Character.isISOControl(character)) return false;
        if (value.length() < maxLength) setValue(value + character);
        return true;
    }

    @Override protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { }
}
