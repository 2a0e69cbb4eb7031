// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

/** Render state that carries data by key from extraction to submission; setting null removes it. */
public class FabricRenderState {
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    public <T> void setData(RenderStateDataKey<T> key, T value) {
        if (value == null) data.remove(key); else data.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) { return (T) data.get(key); }

    @SuppressWarnings("unchecked")
    public <T> T getDataOrDefault(RenderStateDataKey<T> key, T fallback) { return (T) data.getOrDefault(key, fallback); }
}
