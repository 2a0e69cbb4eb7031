/*
 * Offers stateless static drawing helpers for console-style panels and item slots, in a
 * translucent animated style and an opaque "portable" style, plus a display name for a dimension.
 * Each helper paints layered fills from the outside in, so later fills cover earlier ones.
 */
package pt.renrovel.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class HolographicConsole {
  /**
   * Paints a glow, a dark rim, the body, an outline and a header strip, then adds corner accents,
   * faint scan lines and a moving highlight driven by clock.
   */
  public static void frame(GuiGraphicsExtractor g, int x, int y, int width, int height, long clock) {
    g.fill(x - 3, y - 3, x + width + 3, y + height + 3, 0x6615ADC8);
    g.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xAA061525);
    g.fill(x, y, x + width, y + height, 0xBB082535);
    g.outline(x, y, width, height, 0xFF5AEBF4);
    g.fill(x + 2, y + 2, x + width - 2, y + 17, 0xAA124C60);
    for (int side : new int[] { 0, width - 19 }) {
      g.fill(x + side, y - 2, x + side + 19, y, 0xFFA1FBFF);
      g.fill(x + side, y + height, x + side + 19, y + height + 2, 0xFFB58BFF);
    }
    // Faint lines run every 9 pixels from offset 21 while they stay 5 pixels clear of the bottom;
    // a height of 50 gives lines at 21, 30 and 39.
    for (int at = 21; at < height - 5; at += 9)
      g.fill(x + 3, y + at, x + width - 3, y + at + 1, 0x0926F4FF);
    // The highlight cycles through rows 20 to height minus 6, for example 20 to 94 at height 100;
    // Math.max keeps the modulus at least 1 for short frames, fixing the line at 20.
    int scan = 20 + (int) (clock % Math.max(1, height - 25));
    g.fill(x + 4, y + scan, x + width - 4, y + scan + 1, 0x1939EEFA);
  }

  /**
   * Draws a 1-pixel border around a 16-pixel cell, dimmer when disabled, with small accent ticks
   * at two corners.
   */
  public static void slot(GuiGraphicsExtractor g, int x, int y, boolean disabled) {
    g.fill(x - 1, y - 1, x + 17, y + 17, disabled ? 0x88698199 : 0xBB4FE4F1);
    g.fill(x, y, x + 16, y + 16, disabled ? 0x77455262 : 0xCC073343);
    g.fill(x, y, x + 4, y + 1, 0xFFACFAFF);
    g.fill(x + 12, y + 15, x + 16, y + 16, 0xFFB68AFF);
  }

  /**
   * Fully opaque variant of frame, with no animation and no clock argument.
   */
  public static void portableFrame(GuiGraphicsExtractor g, int x, int y, int width, int height) {
    g.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xFF19252D);
    g.outline(x - 1, y - 1, width + 2, height + 2, 0xFF526674);
    g.fill(x, y, x + width, y + height, 0xEB233641);
    g.outline(x + 2, y + 2, width - 4, height - 4, 0xFF376A78);
    g.fill(x + 3, y + 3, x + width - 3, y + 17, 0xFF274954);
    g.fill(x + 4, y + 16, x + width - 4, y + 17, 0xFF4CA4AD);
    for (int corner : new int[] { x + 4, x + width - 22 }) {
      g.fill(corner, y - 1, corner + 18, y + 1, 0xFF829AA2);
      g.fill(corner, y + height - 2, corner + 18, y + height, 0xFF8B71A3);
      g.fill(corner + 2, y + height - 4, corner + 5, y + height - 2, 0xFF4D8898);
    }
  }

  public static void portableSlot(GuiGraphicsExtractor g, int x, int y, boolean disabled) {
    g.fill(x - 1, y - 1, x + 17, y + 17, disabled ? 0xFF44515B : 0xFF4B7783);
    g.fill(x, y, x + 16, y + 16, disabled ? 0xFF2A343F : 0xFF1B303D);
    g.fill(x, y, x + 5, y + 1, 0xFF71ADB4);
    g.fill(x + 12, y + 15, x + 16, y + 16, 0xFF7B6890);
  }

  private HolographicConsole() {}

  /**
   * The three vanilla dimensions map to translation keys; any other dimension shows its raw
   * identifier.
   */
  public static Component dimension(ResourceKey<Level> dimension) {
    if (dimension.equals(Level.OVERWORLD)) return Component.translatable("gui.renrovel.portable.dimension.overworld");
    if (dimension.equals(Level.NETHER)) return Component.translatable("gui.renrovel.portable.dimension.nether");
    if (dimension.equals(Level.END)) return Component.translatable("gui.renrovel.portable.dimension.end");
    return Component.literal(dimension.identifier().toString());
  }
}
