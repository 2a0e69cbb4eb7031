/*
 * Holds the collapse settings read from a JSON file in the Fabric config directory, plus an event
 * through which other code can veto the collapse at single positions. load() replaces the static
 * settings when the file exists and otherwise writes the current settings out as a new file. The
 * event's invoker returns false as soon as one listener does.
 */
package pt.renrovel.stabilizer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** JSON safety settings for the Stabilizer's destructive collapse. */
public final class StabilizerSafety {
    public record Settings(boolean destructive, int radius, int blocksPerTick) {
        public Settings {
            // The clamping runs on every construction, so radius 100 becomes 32 and blocksPerTick
            // 10 becomes 64.
            radius = Math.clamp(radius, 16, 32);
            blocksPerTick = Math.clamp(blocksPerTick, 64, 2048);
        }
    }
    @FunctionalInterface public interface Protection { boolean allow(ServerLevel level, BlockPos pos); }

    public static Settings settings = new Settings(true, 32, 512);
    /** Returning false vetoes the collapse at that position. Server claim/protection mods can attach here. */
    public static final Event<Protection> ALLOW_COLLAPSE = EventFactory.createArrayBacked(Protection.class,
            listeners -> (level, pos) -> {
                // With no listeners the loop is empty and the collapse is allowed.
                for (Protection listener : listeners) if (!listener.allow(level, pos)) return false;
                return true;
            });

    private StabilizerSafety() {}

    public static void load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve("quantum-energy-stabilizer.json");
        // Any exception from reading, parsing or writing is rethrown as IllegalStateException
        // naming the path.
        try {
            if (Files.exists(path)) {
                JsonObject o = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                // Absent keys fall back to destructive true, radius 32 and 512 blocks per tick.
                settings = new Settings(!o.has("destructive") || o.get("destructive").getAsBoolean(),
                        o.has("radius") ? o.get("radius").getAsInt() : 32,
                        o.has("blocksPerTick") ? o.get("blocksPerTick").getAsInt() : 512);
            } else {
                Files.createDirectories(path.getParent());
                Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(settings) + "\n");
            }
        } catch (Exception exception) { throw new IllegalStateException("Cannot read Stabilizer safety settings: " + path, exception); }
    }
}
