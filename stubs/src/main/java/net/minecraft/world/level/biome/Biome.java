// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Biomes are not generated: a biome reference is its id only. */
public final class Biome {
    private static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome"));
    public static final Codec<Holder<Biome>> CODEC = Identifier.CODEC.xmap(Biome::reference,
            holder -> holder.unwrapKey().map(ResourceKey::identifier).orElse(Identifier.withDefaultNamespace("plains")));

    private Biome() {}

    public static Holder<Biome> reference(Identifier id) {
        ResourceKey<Biome> key = ResourceKey.create(REGISTRY, id);
        return new Holder<>() {
            // The holder is bound to no biome, so value() is null and every tag check is false,
            // unlike Minecraft's registry holders.
            @Override public Biome value() { return null; }
            @Override public boolean is(TagKey<Biome> tag) { return false; }
            @Override public Optional<ResourceKey<Biome>> unwrapKey() { return Optional.of(key); }
        };
    }
}
