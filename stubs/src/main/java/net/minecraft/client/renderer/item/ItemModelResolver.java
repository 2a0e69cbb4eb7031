// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Resolves stacks through their item models; the stand-in loads no models, so a stack resolves to
 * its item as the only identity element.
 */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level, ItemOwner owner, int seed) {
        state.clear();
        appendItemLayers(state, stack, context, level instanceof ClientLevel client ? client : null, owner, seed);
    }

    public void appendItemLayers(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, ClientLevel level, ItemOwner owner, int seed) {
        if (!stack.isEmpty()) state.appendModelIdentityElement(stack.getItem());
    }
}
