// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named tag of one registry. Its members are read from data/NS/tags/REGISTRY/PATH.json on the classpath
 * ({"replace": bool, "values": ["ns:id", "#ns:other_tag", {"id": ..., "required": false}]}); every file of that
 * name is merged unless one says replace. Element ids are returned; the registry owner resolves them.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, Identifier location) {
    /**
     * Loaded tag files stay cached for the life of the class and are never reloaded, whereas
     * Minecraft rebuilds tags whenever data packs reload.
     */
    private static final Map<String, Set<Identifier>> LOADED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) { return new TagKey<>(registry, location); }

    /** Whether the element with this id is in the tag. */
    public boolean contains(Identifier id) { return ids().contains(id); }

    /** The ids of the tag's elements, nested tags expanded. */
    public Set<Identifier> ids() { return load(directory(), location, new LinkedHashSet<>()); }

    private String directory() {
        Identifier r = registry.identifier();
        return r.getNamespace().equals("minecraft") ? r.getPath() : r.getNamespace() + "/" + r.getPath();
    }

    private static Set<Identifier> load(String dir, Identifier tag, Set<Identifier> visiting) {
        String file = "data/" + tag.getNamespace() + "/tags/" + dir + "/" + tag.getPath() + ".json";
        Set<Identifier> cached = LOADED.get(file);
        if (cached != null) return cached;
        if (!visiting.add(tag)) throw new IllegalStateException("Tag cycle at " + tag);
        Set<Identifier> out = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = TagKey.class.getClassLoader().getResources(file);
            while (urls.hasMoreElements()) {
                JsonObject json;
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                if (json.has("replace") && json.get("replace").getAsBoolean()) out.clear();
                for (JsonElement e : json.getAsJsonArray("values")) {
                    String entry = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                    // A referenced tag with no file yields an empty set here even when required,
                    // where Minecraft's tag loader reports the tag as unresolved.
                    if (entry.startsWith("#")) out.addAll(load(dir, Identifier.parse(entry.substring(1)), visiting));
                    else out.add(Identifier.parse(entry));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        visiting.remove(tag);
        Set<Identifier> result = Collections.unmodifiableSet(out);
        LOADED.put(file, result);
        return result;
    }
}
