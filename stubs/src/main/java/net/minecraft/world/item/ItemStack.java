// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A count of one item with data components: the item's own components, changed by set/remove.
 * Enchantments are kept beside the components (compared and copied with them, not saved).
 */
public final class ItemStack implements DataComponentGetter {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** {"id", "count" (when not 1), "components": {type id: value, "!type id": {} for a removed one}}; refuses empty stacks. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        public <R> DataResult<R> encodeStart(DynamicOps<R> ops, ItemStack stack) {
            if (stack == null || stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            Map<String, R> map = new LinkedHashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            if (stack.count != 1) map.put("count", ops.createInt(stack.count));
            Map<String, R> patch = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                if (Objects.equals(stack.item.components.get(e.getKey()), e.getValue())) continue;
                Identifier typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                DataResult<R> value = typeId == null ? null : encodeComponent(ops, e.getKey(), e.getValue());
                if (value != null) patch.put(typeId.toString(), value.getOrThrow());
            }
            for (DataComponentType<?> type : stack.item.components.keySet())
                if (!stack.components.containsKey(type)) patch.put("!" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type), ops.createMap(Map.of()));
            if (!patch.isEmpty()) map.put("components", ops.createMap(patch));
            return DataResult.success(ops.createMap(map));
        }

        public <R> DataResult<ItemStack> parse(DynamicOps<R> ops, R input) {
            return ops.getMap(input).flatMap(map -> {
                R id = map.get("id");
                if (id == null) return DataResult.error(() -> "No key id");
                return ops.getStringValue(id).flatMap(name -> {
                    Identifier key = Identifier.tryParse(name);
                    Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
                    if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item " + name);
                    // Any numeric count is kept as read, even 0, a negative count or one above 99;
                    // Minecraft's codec limits the count to 1 through 99.
                    int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).map(Number::intValue).result().orElse(1) : 1;
                    ItemStack stack = new ItemStack(item, count);
                    R components = map.get("components");
                    if (components != null) {
                        DataResult<Map<String, R>> patch = ops.getMap(components);
                        if (patch.isError()) return patch.map(p -> null);
                        for (Map.Entry<String, R> e : patch.getOrThrow().entrySet()) {
                            boolean removed = e.getKey().startsWith("!");
                            Identifier typeId = Identifier.tryParse(removed ? e.getKey().substring(1) : e.getKey());
                            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getOptional(typeId).orElse(null);
                            if (type == null) return DataResult.error(() -> "Unknown component " + e.getKey());
                            if (removed) stack.components.remove(type);
                            else if (type.codec() != null) {
                                DataResult<?> value = type.codec().parse(ops, e.getValue());
                                if (value.isError()) return value.map(v -> null);
                                stack.components.put(type, value.getOrThrow());
                            }
                        }
                    }
                    return DataResult.success(stack);
                });
            });
        }

        @SuppressWarnings("unchecked")
        private <R, T> DataResult<R> encodeComponent(DynamicOps<R> ops, DataComponentType<T> type, Object value) {
            return type.codec() == null ? null : type.codec().encodeStart(ops, (T) value);
        }
    };
    /** Like CODEC, but the empty stack is written as an empty map and read back from one. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        public <R> DataResult<R> encodeStart(DynamicOps<R> ops, ItemStack stack) {
            return stack == null || stack.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encodeStart(ops, stack);
        }

        public <R> DataResult<ItemStack> parse(DynamicOps<R> ops, R input) {
            DataResult<Map<String, R>> map = ops.getMap(input);
            return map.isSuccess() && map.getOrThrow().isEmpty() ? DataResult.success(EMPTY) : CODEC.parse(ops, input);
        }
    };
    /**
     * Goes through OPTIONAL_CODEC, so enchantments are not carried; Minecraft writes the count,
     * item and component patch directly to the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = ByteBufCodecs.fromCodecWithRegistries(OPTIONAL_CODEC);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void limitSize(int max) { if (!isEmpty() && count > max) count = max; }
    /**
     * Read from the item, so a max stack size component set on this stack has no effect; Minecraft
     * reads that component instead.
     */
    public int getMaxStackSize() { return getItem().maxStackSize; }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag); }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        copy.enchantments = enchantments;
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** The same count and the components changed from this item's own, on another item. */
    public ItemStack transmuteCopy(ItemLike other) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(other, count);
        for (DataComponentType<?> type : item.components.keySet()) if (!components.containsKey(type)) copy.components.remove(type);
        components.forEach((type, value) -> { if (!Objects.equals(item.components.get(type), value)) copy.components.put(type, value); });
        copy.enchantments = enchantments;
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T value = get(type); return value != null ? value : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets (or with null removes) a component and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }

    /** Sets every component the map holds. */
    public void applyComponents(DataComponentMap map) {
        for (DataComponentType<?> type : map.keySet()) components.put(type, map.get(type));
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public ItemEnchantments getEnchantments() { return enchantments; }
    public void enchant(Holder<Enchantment> enchantment, int level) { enchantments = enchantments.with(enchantment, level); }
    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components) && a.enchantments.equals(b.enchantments);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode() + 7 * stack.enchantments.hashCode();
    }

    @Override public String toString() { return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()); }
}
