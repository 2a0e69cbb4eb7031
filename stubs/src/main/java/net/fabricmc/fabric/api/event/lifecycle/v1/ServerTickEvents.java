// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Fired by the server's tick loop around each server tick and each level's tick. */
public final class ServerTickEvents {
    public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class,
            listeners -> server -> { for (StartTick l : listeners) l.onStartTick(server); });
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
            listeners -> server -> { for (EndTick l : listeners) l.onEndTick(server); });
    public static final Event<StartLevelTick> START_LEVEL_TICK = EventFactory.createArrayBacked(StartLevelTick.class,
            listeners -> level -> { for (StartLevelTick l : listeners) l.onStartTick(level); });
    public static final Event<EndLevelTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndLevelTick.class,
            listeners -> level -> { for (EndLevelTick l : listeners) l.onEndTick(level); });

    private ServerTickEvents() {}

    @FunctionalInterface public interface StartTick { void onStartTick(MinecraftServer server); }

    @FunctionalInterface public interface EndTick { void onEndTick(MinecraftServer server); }

    @FunctionalInterface public interface StartLevelTick { void onStartTick(ServerLevel level); }

    @FunctionalInterface public interface EndLevelTick { void onEndTick(ServerLevel level); }
}
