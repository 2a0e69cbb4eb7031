// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** HUD elements in drawing order; an element attached after another follows it. */
public final class HudElementRegistry {
    /**
     * Only the hotbar is known, so attaching after any other vanilla element throws here, where
     * Fabric accepts every vanilla element id.
     */
    private static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.HOTBAR));
    private static final List<HudElement> ELEMENTS = new ArrayList<>(Arrays.asList((HudElement) null));

    private HudElementRegistry() {}

    public static void attachElementAfter(Identifier after, Identifier id, HudElement element) {
        if (ORDER.contains(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        int at = ORDER.indexOf(after);
        if (at < 0) throw new IllegalArgumentException("Unknown HUD element: " + after);
        ORDER.add(at + 1, id);
        ELEMENTS.add(at + 1, element);
    }

    /** Draws every mod element in order (the vanilla ones draw nothing). */
    public static void extract(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        for (HudElement element : ELEMENTS) if (element != null) element.extractRenderState(graphics, delta);
    }

    @FunctionalInterface
    public interface HudElement { void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta); }
}
