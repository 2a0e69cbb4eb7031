// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.resources;

import net.minecraft.core.Registry;

/** An id within one registry (itself named by the registry's id); equal when both ids are. */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registry;
    private final Identifier identifier;

    /**
     * Builds a new key on each call, and equals compares values, where Minecraft interns keys so
     * equal ones are one object.
     */
    private ResourceKey(Identifier registry, Identifier identifier) { this.registry = registry; this.identifier = identifier; }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) { return new ResourceKey<>(registry.identifier, id); }
    /** The key that names a registry. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return new ResourceKey<>(ROOT, id); }

    public Identifier identifier() { return identifier; }

    @Override public boolean equals(Object o) { return o instanceof ResourceKey<?> k && registry.equals(k.registry) && identifier.equals(k.identifier); }
    @Override public int hashCode() { return 31 * registry.hashCode() + identifier.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
