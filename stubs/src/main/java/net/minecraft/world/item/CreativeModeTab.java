// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

/** A titled tab filled by its generator; the stand-in never shows it (plain). */
public class CreativeModeTab {
    public CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) { }

    public record ItemDisplayParameters() { }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
    }
}
