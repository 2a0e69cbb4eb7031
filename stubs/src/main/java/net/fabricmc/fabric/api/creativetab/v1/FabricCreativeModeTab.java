// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {}

    /** A builder for a mod's own tab. */
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private CreativeModeTab.DisplayItemsGenerator generator = (parameters, output) -> {};

        private Builder() {}

        public Builder title(Component title) { this.title = title; return this; }

        public Builder icon(Supplier<ItemStack> icon) { this.icon = icon; return this; }

        public Builder displayItems(CreativeModeTab.DisplayItemsGenerator generator) { this.generator = generator; return this; }

        public CreativeModeTab build() { return new CreativeModeTab(title, icon, generator); }
    }
}
