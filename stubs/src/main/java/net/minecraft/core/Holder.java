// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    Optional<ResourceKey<T>> unwrapKey();

    /** A registered value with its key and numeric id in its registry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final int id;
        private final T value;

        Reference(ResourceKey<T> key, int id, T value) {
            this.key = key; this.id = id; this.value = value;
        }

        @Override public T value() { return value; }

        @Override public boolean is(TagKey<T> tag) { return key != null && tag.contains(key.identifier()); }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }

        /**
         * Null for an unbound holder here, unlike Minecraft, whose key() throws
         * IllegalStateException when the holder has no key.
         */
        public ResourceKey<T> key() { return key; }

        int id() { return id; }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
