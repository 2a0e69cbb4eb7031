/*
 * Registers level 2 to 5 modules for the three upgrade families and converts between these items
 * and MachineUpgrade values, using RenroVel's own items for level 1. Registration runs once, when
 * the class is first initialized. initialize only lists the twelve items in the redstone creative
 * tab.
 */
package pt.renrovel.machine;

import java.util.Locale;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTabOutput;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import pt.renrovel.RenroVel;

public final class LeveledModules {
    /**
     * Indexed [family - 1][level - 2]. Families 1..3 are efficiency, speed and capacity, at levels
     * 2..5. Level 1 items come from RenroVel.
     */
    private static final Item[][] ITEMS = new Item[3][4];

    static {
        for (int family = 1; family <= 3; family++) {
            for (int level = 2; level <= 5; level++) {
                var kind = MachineUpgrade.fromId(family);
                // For example, family 2 at level 4 gives "speed_module_4".
                String name = kind.name().toLowerCase(Locale.ROOT) + "_module_" + level;
                var key = ResourceKey.create(Registries.ITEM, RenroVel.id(name));
                ITEMS[family - 1][level - 2] = Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key).stacksTo(1)));
            }
        }
    }

    public static Item item(MachineUpgrade type, int level) {
        // family() maps a leveled upgrade back to its level-one member, so SPEED_3 asked for at
        // level 1 still picks the base speed item; NONE yields air.
        if (level <= 1) return switch (type.family()) {
            case EFFICIENCY -> RenroVel.EFFICIENCY_MODULE;
            case SPEED -> RenroVel.SPEED_MODULE;
            case CAPACITY -> RenroVel.CAPACITY_MODULE;
            default -> Items.AIR;
        };
        // Levels above 5 fall back to the level 5 item.
        return ITEMS[type.id() - 1][Math.clamp(level, 2, 5) - 2];
    }

    public static MachineUpgrade fromStack(ItemStack stack) {
        for (int family = 1; family <= 3; family++) {
            for (int level = 2; level <= 5; level++) {
                // Scans all twelve items and rebuilds the upgrade with of, so capacity_module_3
                // gives CAPACITY_3.
                if (stack.is(ITEMS[family - 1][level - 2])) return MachineUpgrade.of(MachineUpgrade.fromId(family), level);
            }
        }
        return MachineUpgrade.NONE;
    }

    public static void initialize() {
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS)
                .register((FabricCreativeModeTabOutput out) -> {
                    for (var family : ITEMS) for (var item : family) out.accept(item);
                });
    }

    private LeveledModules() {}
}
