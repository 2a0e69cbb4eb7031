// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * The server: its levels by key (overworld, nether, end and every dimension under
 * data/NS/dimension/), players, recipes, advancements, game rules, commands and the tick loop.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Commands commands = new Commands();
    /**
     * Whichever thread last ran tickServer counts as the server thread here, starting with the
     * constructing one, where Minecraft keeps one thread for the server's life.
     */
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer() {
        // The vanilla levels get generators with a null biome source, unlike Minecraft's generated
        // worlds.
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key, new ChunkGenerator(null)));
        for (Map.Entry<Identifier, JsonObject> dimension : readData("dimension").entrySet()) {
            ChunkGenerator generator = new ChunkGenerator(biomeSource(dimension.getValue().getAsJsonObject("generator").getAsJsonObject("biome_source")));
            // A file whose key is already in levels is skipped, so it can't replace a vanilla
            // level as a datapack can in Minecraft.
            levels.computeIfAbsent(ResourceKey.create(Registries.DIMENSION, dimension.getKey()), key -> new ServerLevel(this, key, generator));
        }
        CommandRegistrationCallback.EVENT.invoker().register(commands.getDispatcher(), new CommandBuildContext(registryAccess()), Commands.CommandSelection.DEDICATED);
        // Only SERVER_STARTED fires, right after construction, whereas on a real server Fabric
        // fires SERVER_STARTING first, before the levels load.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public PlayerList getPlayerList() { return playerList; }
    public GameRules getGameRules() { return gameRules; }
    public ServerTickRateManager tickRateManager() { return tickRateManager; }
    public HolderLookup.Provider registryAccess() { return overworld().registryAccess(); }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public Commands getCommands() { return commands; }
    public int getTickCount() { return tickCount; }
    /** True on the thread that runs the ticks. */
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** One server tick: the tick count +1, START_SERVER_TICK, every level ticks, then END_SERVER_TICK. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stopServer() {
        // Fires both events back to back, where Minecraft saves and closes its levels and players
        // between them.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** The generator's biome source, decoded by the codec its type names in BIOME_SOURCE; a file the codec refuses stops the start. */
    private static BiomeSource biomeSource(JsonObject json) {
        MapCodec<? extends BiomeSource> codec = BuiltInRegistries.BIOME_SOURCE.getValue(Identifier.parse(json.get("type").getAsString()));
        if (codec == null) throw new IllegalStateException("Unknown biome source type " + json.get("type"));
        return codec.decode(JsonOps.INSTANCE, json.asMap()).getOrThrow();
    }

    /** Every data/NS/FOLDER/PATH.json on the classpath, by NS:PATH, in id order. */
    static Map<Identifier, JsonObject> readData(String folder) {
        // Reads the classpath directly rather than through a resource manager with datapacks, and
        // when two roots hold one id, the later root's file wins.
        Map<Identifier, JsonObject> out = new TreeMap<>();
        try {
            Enumeration<URL> roots = MinecraftServer.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if (root.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) root.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                            Identifier id = id(entry.getName(), folder);
                            if (id != null) try (var in = jar.getInputStream(entry)) { out.put(id, parse(in)); }
                        }
                    }
                } else if (root.getProtocol().equals("file")) {
                    Path base = Path.of(root.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(base.resolve("data"))) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            Identifier id = id(base.relativize(file).toString().replace('\\', '/'), folder);
                            if (id != null) try (var in = Files.newInputStream(file)) { out.put(id, parse(in)); }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static Identifier id(String name, String folder) {
        String[] parts = name.split("/", 4);
        if (parts.length < 4 || !parts[0].equals("data") || !parts[2].equals(folder) || !parts[3].endsWith(".json")) return null;
        return Identifier.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
    }

    private static JsonObject parse(java.io.InputStream in) {
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
