// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Values by id, key and numeric id (in registration order). A registry with a default key answers
 * unknown ids, values and numeric ids with that default, as the host's item/block registries do.
 */
public class Registry<T> implements IdMap<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private boolean frozen;

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) {
        this.key = key; this.defaultKey = defaultKey;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.identifier(), value);
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.add(id, value);
    }

    private synchronized Holder.Reference<T> add(Identifier id, T value) {
        if (frozen) throw new IllegalStateException("Registry " + key.identifier() + " is frozen (adding " + id + ")");
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.identifier());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.identifier() + ": " + id);
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), byId.size(), value);
        byId.add(holder);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public Registry<T> freeze() { frozen = true; return this; }

    private T defaultValue() {
        Holder.Reference<T> holder = defaultKey == null ? null : byLocation.get(defaultKey);
        return holder == null ? null : holder.value();
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder != null ? holder.value() : defaultValue();
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(id == null ? null : byLocation.get(id)).map(Holder.Reference::value);
    }

    /**
     * For a registry with a default key, an unknown value gives the default key only once the
     * default value is registered, and null before that; Minecraft's defaulted registry gives its
     * default key for any unknown value.
     */
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().identifier() : defaultValue() != null ? defaultKey : null;
    }

    @Override public int getId(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        if (holder == null && defaultKey != null) holder = byLocation.get(defaultKey);
        return holder == null ? -1 : holder.id();
    }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue(); }

    @Override public int size() { return byId.size(); }

    @Override public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).iterator(); }

    public Stream<Holder.Reference<T>> listElements() { return byId.stream(); }

    /**
     * An unregistered value comes back here as a keyless Reference with id -1, where Minecraft
     * returns a Holder.direct holder.
     */
    public Holder.Reference<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : new Holder.Reference<>(null, -1, value);
    }

    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override public int getId(Holder<T> holder) { return holder instanceof Holder.Reference<T> r && r.id() < byId.size() && byId.get(r.id()) == r ? r.id() : -1; }
            @Override public Holder<T> byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
            @Override public int size() { return byId.size(); }
            @Override public Iterator<Holder<T>> iterator() { return byId.stream().<Holder<T>>map(h -> h).iterator(); }
        };
    }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
