// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

/**
 * One event per tab, fired after the tab's own items are built: listeners run in registration
 * order, so their entries follow in that order.
 */
public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> MODIFY = new HashMap<>();

    private CreativeModeTabEvents() {}

    public static synchronized Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return MODIFY.computeIfAbsent(tab, key -> EventFactory.createArrayBacked(ModifyOutput.class,
                listeners -> output -> { for (ModifyOutput l : listeners) l.modifyOutput(output); }));
    }

    @FunctionalInterface
    public interface ModifyOutput {
        void modifyOutput(FabricCreativeModeTabOutput output);
    }
}
