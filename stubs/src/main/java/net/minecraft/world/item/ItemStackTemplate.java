// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

/** A recipe's result: a stack (item, count, components) handed out as fresh copies. Json as ItemStack.CODEC. */
public final class ItemStackTemplate {
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::new, ItemStackTemplate::create);

    private final ItemStack stack;

    private ItemStackTemplate(ItemStack stack) { this.stack = stack.copy(); }

    public ItemStack create() { return stack.copy(); }
}
