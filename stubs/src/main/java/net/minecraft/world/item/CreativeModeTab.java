// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** A titled tab filled by its generator and then by Fabric's modifyOutput listeners; never drawn (plain). */
public class CreativeModeTab {
    private final DisplayItemsGenerator generator;
    private List<ItemStack> displayItems = List.of();

    /**
     * The title and icon are ignored in this stub, unlike Minecraft, which stores both.
     */
    public CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) { this.generator = generator; }

    /** Rebuilds the entries: the generator's first, then each modifyOutput listener's for this tab's key, in order. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> display = new ArrayList<>();
        FabricCreativeModeTabOutput output = new FabricCreativeModeTabOutput(display, new ArrayList<>());
        generator.accept(parameters, output::accept);
        Identifier id = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(this);
        if (id != null) CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, id)).invoker().modifyOutput(output);
        displayItems = List.copyOf(display);
    }

    public List<ItemStack> getDisplayItems() { return displayItems; }

    /**
     * Empty here; Minecraft's parameters carry the enabled features, operator permission and a
     * registry lookup.
     */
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
