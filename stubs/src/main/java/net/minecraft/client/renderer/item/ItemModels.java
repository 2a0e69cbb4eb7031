// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Item model types by id; CODEC reads a model by its "type" through them. */
public final class ItemModels {
    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new HashMap<>();
    public static final Codec<ItemModel.Unbaked> CODEC = new Codec<>() {
        @Override public <R> DataResult<R> encodeStart(DynamicOps<R> ops, ItemModel.Unbaked value) {
            Identifier id = ID_MAPPER.entrySet().stream().filter(e -> e.getValue() == value.type()).map(Map.Entry::getKey).findFirst().orElse(null);
            if (id == null) return DataResult.error(() -> "Unregistered item model type " + value.type());
            @SuppressWarnings("unchecked") MapCodec<ItemModel.Unbaked> codec = (MapCodec<ItemModel.Unbaked>) value.type();
            Map<String, R> out = new LinkedHashMap<>();
            out.put("type", ops.createString(id.toString()));
            return codec.encode(value, ops, out).map(ops::createMap);
        }

        @Override public <R> DataResult<ItemModel.Unbaked> parse(DynamicOps<R> ops, R input) {
            return ops.getMap(input).flatMap(map -> {
                R type = map.get("type");
                if (type == null) return DataResult.error(() -> "Missing item model type");
                return ops.getStringValue(type).flatMap(name -> {
                    MapCodec<? extends ItemModel.Unbaked> codec = ID_MAPPER.get(Identifier.parse(name));
                    if (codec == null) return DataResult.error(() -> "Unknown item model type " + name);
                    return codec.decode(ops, map).map(model -> (ItemModel.Unbaked) model);
                });
            });
        }
    };

    private ItemModels() {}
}
