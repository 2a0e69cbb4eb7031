/*
 * Opens a per-thread batching scope in which temporary mobs and a player are created once and
 * reused. While a scope is active, context caches one Mob per key, actor caches one Player and
 * release leaves mobs alone. close discards the cached mobs and restores any enclosing scope. With
 * no scope, the factories run on every call and release discards at once.
 */
package pt.renrovel.machine;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class VirtualLoot implements AutoCloseable {
    private static final ThreadLocal<VirtualLoot> ACTIVE = new ThreadLocal<>();
    private final VirtualLoot previous;
    private final Map<Object, Mob> contexts = new HashMap<>();
    private Player actor;

    private VirtualLoot() {
        previous = ACTIVE.get();
        ACTIVE.set(this);
    }

    public static VirtualLoot batch(boolean enabled) {
        // Returns null when disabled, which try-with-resources accepts.
        return enabled ? new VirtualLoot() : null;
    }

    public static Mob context(Object key, Supplier<Mob> factory) {
        var active = ACTIVE.get();
        return active == null ? factory.get() : active.contexts.computeIfAbsent(key, ignored -> factory.get());
    }

    public static Player actor(Supplier<Player> factory) {
        var active = ACTIVE.get();
        if (active == null) return factory.get();
        if (active.actor == null) active.actor = factory.get();
        return active.actor;
    }

    public static void release(Mob temporary) {
        if (ACTIVE.get() == null) temporary.discard();
    }

    @Override
    public void close() {
        for (var context : contexts.values()) context.discard();
        if (previous == null) ACTIVE.remove();
        else ACTIVE.set(previous);
    }
}
