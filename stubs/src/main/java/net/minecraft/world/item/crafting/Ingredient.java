// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One item ("minecraft:bone") or an item tag ("#c:raw_materials/iron"), written in json as that string. */
public final class Ingredient implements Predicate<ItemStack> {
    /**
     * Only a single string is read here, while Minecraft also accepts a list of items and reports
     * an unknown item as a decode error instead of throwing.
     */
    public static final Codec<Ingredient> CODEC = Codec.STRING.xmap(Ingredient::new, ingredient -> ingredient.text);

    private final String text;
    private final Item item;
    private final TagKey<Item> tag;

    private Ingredient(String text) {
        this.text = text;
        if (text.startsWith("#")) {
            tag = TagKey.create(Registries.ITEM, Identifier.parse(text.substring(1)));
            item = null;
        } else {
            item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(text)).orElseThrow(() -> new IllegalArgumentException("Unknown item " + text));
            tag = null;
        }
    }

    @Override public boolean test(ItemStack stack) {
        return !stack.isEmpty() && (tag != null ? stack.is(tag) : stack.is(item));
    }

    /** The accepted items, in registry order. */
    public Stream<Holder<Item>> items() {
        return BuiltInRegistries.ITEM.listElements().<Holder<Item>>map(holder -> holder)
                .filter(holder -> tag != null ? holder.is(tag) : holder.value() == item);
    }
}
