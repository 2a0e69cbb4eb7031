// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/** Listeners in registration order; the invoker calls them as the event's factory decides. */
public final class Event<T> {
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners);
    }

    public T invoker() { return invoker; }

    /**
     * Listeners here have no phases, while Fabric's Event also takes a phase id and phase
     * orderings.
     */
    public synchronized void register(T listener) {
        if (listener == null) throw new NullPointerException("listener");
        T[] grown = Arrays.copyOf(listeners, listeners.length + 1);
        grown[listeners.length] = listener;
        listeners = grown;
        invoker = invokerFactory.apply(listeners);
    }
}
