// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.lookup.v1.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Finds an API for an item stack through the provider registered for its item, else the fallback. */
public final class ItemApiLookup<A, C> {
    private final Map<Item, ItemApiProvider<A, C>> providers = new HashMap<>();
    private final ItemApiProvider<A, C> fallback;

    public ItemApiLookup(ItemApiProvider<A, C> fallback) { this.fallback = fallback; }

    public void registerForItems(ItemApiProvider<A, C> provider, ItemLike... items) {
        for (ItemLike item : items) {
            if (providers.putIfAbsent(item.asItem(), provider) != null)
                throw new IllegalStateException("A provider is already registered for " + item);
        }
    }

    public A find(ItemStack stack, C context) {
        ItemApiProvider<A, C> provider = providers.get(stack.getItem());
        A found = provider == null ? null : provider.find(stack, context);
        return found != null ? found : fallback.find(stack, context);
    }

    @FunctionalInterface
    public interface ItemApiProvider<A, C> {
        A find(ItemStack stack, C context);
    }
}
