/*
 * Registers three plain items when the class loads. Each item carries one lore line, whose
 * translation key is built from the item's id. initialize(), called from
 * StabilizerBlocks.initialize, appends the three items to the redstone blocks creative tab.
 */
package pt.renrovel.stabilizer;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;

import pt.renrovel.RenroVel;

/**
 * Component items for the Stabilizer. Each one carries a translated hint as its lore.
 */
public final class StabilizerComponents {
    private StabilizerComponents() {
    }

    public static final Item COMPOUND = item("containment_compound");
    public static final Item ALLOY = item("containment_alloy");
    public static final Item PROCESSOR = item("quantum_field_processor");

    /**
     * The lore is set as a default component on the item properties, so every new stack of the
     * item shows the hint without any per-stack data.
     */
    private static Item item(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(name));
        // The lore key is item.renrovel.<name>.hint, e.g.
        // item.renrovel.containment_alloy.hint. Without a translation, the raw key is shown.
        MutableComponent hint = Component.translatable("item.renrovel." + name + ".hint");
        return Registry.register(BuiltInRegistries.ITEM, key,
                new Item(new Item.Properties().setId(key)
                        .component(DataComponents.LORE,
                                new ItemLore(List.of(hint)))));
    }

    /**
     * The listener appends the items at the end of the tab's existing output.
     */
    public static void initialize() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS)
                .register(out -> {
                    out.accept(COMPOUND);
                    out.accept(ALLOY);
                    out.accept(PROCESSOR);
                });
    }
}
