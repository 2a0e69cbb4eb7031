// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

/** Fired when the client stops (Minecraft.stop). */
public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class,
            listeners -> client -> { for (ClientStopping l : listeners) l.onClientStopping(client); });

    private ClientLifecycleEvents() {}

    @FunctionalInterface
    public interface ClientStopping { void onClientStopping(Minecraft client); }
}
