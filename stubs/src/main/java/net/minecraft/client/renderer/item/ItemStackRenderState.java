// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;

/** What an item model resolved for one stack: its identity elements (what makes two results equal). */
public class ItemStackRenderState {
    private final List<Object> identity = new ArrayList<>();

    public void clear() { identity.clear(); }
    public boolean isEmpty() { return identity.isEmpty(); }
    public void appendModelIdentityElement(Object element) { identity.add(element); }

    /**
     * Submits nothing, while Minecraft submits each resolved layer's model.
     */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) { }
}
