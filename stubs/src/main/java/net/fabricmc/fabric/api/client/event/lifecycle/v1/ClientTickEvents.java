// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

/** Fired at the end of every client tick (Minecraft.tick). */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
            listeners -> client -> { for (EndTick l : listeners) l.onEndTick(client); });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface EndTick { void onEndTick(Minecraft client); }
}
