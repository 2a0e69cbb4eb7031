/*
 * Registers three sample expansion items, tiers 1 to 3 with a stack size of 1, when the class is
 * first initialized. It also maps an item back to its tier, prices work through SampleCosts and
 * lists the items in the redstone creative tab.
 */
package pt.renrovel.machine;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;

public final class SampleExpansion {
    public static final Item BASIC = register("sample_expansion_1");
    public static final Item ADVANCED = register("sample_expansion_2");
    public static final Item QUANTUM = register("sample_expansion_3");

    /**
     * The registry entry and Item.Properties take their id from the same key.
     */
    private static Item register(String name) {
        var key = ResourceKey.create(Registries.ITEM, RenroVel.id(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key).stacksTo(1)));
    }

    public static int tier(ItemStack stack) {
        // Any other stack, empty ones included, is tier 0. At tier 0, cost returns base unchanged,
        // since (4·base + 3)/4 = base.
        return stack.is(BASIC) ? 1 : stack.is(ADVANCED) ? 2 : stack.is(QUANTUM) ? 3 : 0;
    }

    public static int cost(int base, int tier) {
        return SampleCosts.cost(base, tier);
    }

    public static void initialize() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register((FabricCreativeModeTabOutput out) -> {
            out.accept(BASIC);
            out.accept(ADVANCED);
            out.accept(QUANTUM);
        });
    }

    private SampleExpansion() {}
}
