/*
 * Registers one creative tab whose contents come from items(): every registry item in the renrovel
 * namespace that StructuralParts.legacy does not flag, with the START paths first in list order
 * and all other items after them. The tab is created in a static initializer, so calling
 * initialize() only has to load the class.
 */
package pt.renrovel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.assembly.StructuralParts;

/** Creates one grouped tab containing the registered RenroVel items, excluding legacy structural parts. */
public final class ModCreativeTab {
    public static final CreativeModeTab TAB = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
            RenroVel.id("quantum_energy"),
            FabricCreativeModeTab.builder().title(Component.translatable("itemGroup.renrovel"))
                    .icon(() -> new ItemStack(RenroVel.QUANTUM_RESONATOR))
                    .displayItems((parameters, output) -> items().forEach(output::accept)).build());

    /**
     * Sets the order of the items placed first; a path not listed here sorts after all of them.
     */
    private static final List<String> START = List.of(
            "quantum_guide",
            "combustion_generator",
            "initial_cell",
            "stone_generator",
            "industrial_stone_generator",
            "advanced_stone_generator",
            "quantum_infuser",
            "quantum_crystal",
            "quantum_cable",
            "quantum_storage",
            "quantum_controller",
            "quantum_terminal",
            "portable_terminal"
    );

    /**
     * Example: "initial_cell" gets 2, while an unlisted path gets START.size(), which is 13.
     */
    private static int order(Item item) {
        int index = START.indexOf(BuiltInRegistries.ITEM.getKey(item).getPath());
        return index < 0 ? START.size() : index;
    }

    public static List<Item> items() {
        ArrayList<Item> result = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM)
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("renrovel")
                    && !StructuralParts.legacy(new ItemStack(item)))
                result.add(item);
        // List.sort is stable, so unlisted items keep registry iteration order among themselves.
        result.sort(Comparator.comparingInt(ModCreativeTab::order));
        return List.copyOf(result);
    }

    public static void initialize() {
    }

    private ModCreativeTab() {
    }
}
