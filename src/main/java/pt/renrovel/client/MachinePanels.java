/*
 * Static drawing helpers that machine screens call every frame to paint panels from filled
 * rectangles and blitted textures. frame and gauge share a texture cache keyed by name. bar and
 * gauge share pixels, which turns an amount and a capacity into a filled length, so both show
 * progress the same way. socket draws its surround and then reuses slot.
 */
package pt.renrovel.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import pt.renrovel.RenroVel;
import pt.renrovel.fluid.QuantumFluids;

/** Shared frames, slots, bars and fluid gauges for machine screens. */
final class MachinePanels {
    /**
     * Holds one Identifier per texture name, so repeated frames do not rebuild the path. It is
     * filled only through texture.
     */
    private static final Map<String, Identifier> TEXTURES = new HashMap<>();

    private MachinePanels() {
    }

    static void frame(GuiGraphicsExtractor graphics, String machine, int left, int top, int width, int height) {
        // Stretches the whole texture (UV 0 to 1) over a rectangle 3 pixels larger than the panel
        // on every side.
        graphics.blit(texture(machine), left - 3, top - 3, left + width + 3, top + height + 3,
                0f, 1f, 0f, 1f);
    }

    static void slot(GuiGraphicsExtractor graphics, int x, int y, int accent) {
        // Paints an 18-pixel border around a 16-pixel item cell, with the accent on the top edge.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, -15919072);
        graphics.fill(x - 1, y - 1, x + 17, y, accent);
        graphics.fill(x - 1, y, x, y + 16, -12363418);
        graphics.fill(x, y, x + 16, y + 16, -15194319);
        graphics.fill(x + 1, y + 1, x + 15, y + 2, -15721178);
        graphics.fill(x, y + 16, x + 17, y + 17, -12824484);
    }

    static void socket(GuiGraphicsExtractor graphics, int x, int y, int accent) {
        // Two overlapping rectangles, one wider and one taller, leave the corners uncovered. This
        // gives a notched outline before the inner fill and the slot are drawn.
        graphics.fill(x - 3, y - 2, x + 19, y + 18, -15919072);
        graphics.fill(x - 2, y - 3, x + 18, y + 19, -15919072);
        graphics.fill(x - 2, y - 2, x + 18, y + 18, -12560796);
        slot(graphics, x, y, accent);
    }

    static void bar(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            long amount,
            long capacity,
            int color
    ) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, -11836817);
        graphics.fill(x, y, x + width, y + height, -15720919);
        // An empty bar, or one with zero capacity, keeps only its outline and background.
        int fill = pixels(amount, capacity, width);
        if (fill == 0) {
            return;
        }
        graphics.fill(x, y, x + fill, y + height, color);
        graphics.fill(x, y, x + fill, y + 1, 0x38ffffff);
    }

    static void gauge(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            Fluid fluid,
            long amount,
            long capacity
    ) {
        // Uses the same notched-corner trick as socket. The liquid area runs from top (y + 3) to
        // bottom (y + height - 3) and fills upward from bottom.
        graphics.fill(x, y + 2, x + width, y + height - 2, -15984864);
        graphics.fill(x + 2, y, x + width - 2, y + height, -15984864);
        graphics.fill(x + 1, y + 2, x + width - 1, y + height - 2, -10981250);
        graphics.fill(x + 3, y + 1, x + width - 3, y + height - 1, -12692640);
        int top = y + 3;
        int bottom = y + height - 3;
        graphics.fill(x + 3, top, x + width - 3, bottom, -15588818);
        int color = FluidNodeRenderer.color(fluid);
        int fill = pixels(amount, capacity, bottom - top);
        if (fill > 0) {
            // Four fluids have textures. Any other fluid is drawn as a flat rectangle in the
            // colour from FluidNodeRenderer.
            String material = fluid.isSame(Fluids.LAVA) ? "liquid_lava"
                    : fluid.isSame(Fluids.WATER) ? "liquid_water"
                    : fluid.isSame(QuantumFluids.COLD) ? "liquid_cold"
                    : fluid.isSame(QuantumFluids.HOT) ? "liquid_hot" : null;
            if (material == null) {
                graphics.fill(x + 3, bottom - fill, x + width - 3, bottom, color);
            } else {
                // V runs from 1 - fill/span to 1, so a partial column shows the bottom slice of
                // the texture at its real scale instead of squashing the whole image.
                graphics.blit(texture(material), x + 3, bottom - fill,
                        x + width - 3, bottom, 0f, 1f, 1f - (float) fill / (bottom - top), 1f);
            }
            graphics.fill(x + 3, bottom - fill, x + width - 3, bottom - fill + 1, 0x48ffffff);
        }
        graphics.fill(x + 4, top + 1, x + 5, bottom - 1, 598988774);
        // Draws five ticks at quarter steps, with the even ones one pixel longer. With height 40
        // the span is 34, and the ticks fall at top + 0, 8, 16, 24 and 33.
        for (int mark = 0; mark <= 4; mark++) {
            int yy = top + mark * (bottom - top - 1) / 4;
            graphics.fill(x + width - (mark % 2 == 0 ? 5 : 4), yy,
                    x + width - 2, yy + 1, -1601921365);
        }
    }

    private static int pixels(long amount, long capacity, int size) {
        // A zero or negative amount or capacity gives an empty fill, which also avoids dividing by
        // a zero capacity.
        if (amount <= 0 || capacity <= 0) {
            return 0;
        }
        // The clamp makes any positive amount show at least 1 pixel and stops overflow at full. 1
        // of 1000 over 50 pixels computes to 0 and is raised to 1; 2000 of 1000 computes to 100
        // and is capped at 50.
        return Math.clamp((int) ((double) amount / capacity * size), 1, size);
    }

    private static Identifier texture(String name) {
        return TEXTURES.computeIfAbsent(name, key -> RenroVel.id(
                "textures/gui/machine/" + key + ".png"));
    }
}
