// Host stand-in: the launcher that does the host's part (loads the mod from fabric.mod.json, starts a
// server and a client in one process, runs ticks); not the real game or loader.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Start: {@link #start()}; driver calls for tests and job runs: {@link #addPlayer}, {@link #tick}. */
public final class Launcher {
    private static MinecraftServer server;
    private static String modId;
    private static int ticks;

    private Launcher() {}

    /** Loads the mod once (main then client entrypoints), freezes the registries and starts the server. */
    public static synchronized MinecraftServer start() throws Exception {
        if (server != null) return server;
        JsonObject mod;
        try (var reader = new InputStreamReader(Launcher.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        modId = mod.get("id").getAsString();
        // Vanilla content registers when its class first loads, which must happen before freezing.
        for (String name : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
                "net.minecraft.world.entity.EntityTypes", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.item.CreativeModeTabs")) {
            Class.forName(name, true, Launcher.class.getClassLoader());
        }
        // Entrypoints listed under server never run here, though Fabric runs them on a dedicated
        // server.
        for (Object entry : entrypoints(mod, "main")) ((ModInitializer) entry).onInitialize();
        for (Object entry : entrypoints(mod, "client")) ((ClientModInitializer) entry).onInitializeClient();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) registry.freeze();
        server = new MinecraftServer();
        return server;
    }

    private static List<Object> entrypoints(JsonObject mod, String side) throws Exception {
        List<Object> result = new ArrayList<>();
        // A fabric.mod.json without an entrypoints object makes getAsJsonObject return null and
        // throws NullPointerException here, whereas Fabric treats that key as optional.
        JsonElement list = mod.getAsJsonObject("entrypoints").get(side);
        if (list == null) return result;
        for (JsonElement element : list.getAsJsonArray()) {
            // Each value goes whole to Class.forName and a no-argument constructor, and an
            // object's adapter key is ignored; Fabric's default adapter also accepts Class::member
            // references, and it uses the adapter key to choose a language adapter.
            String name = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
            result.add(Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return result;
    }

    /** A new player joins the server in the given level and the client plays as it. */
    public static ServerPlayer addPlayer(ServerLevel level) {
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "player" + server.getPlayerList().getPlayers().size()));
        server.getPlayerList().placeNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerPlayConnectionEvents.Handler(player),
                payload -> ServerPlayNetworking.send(player, payload), server);
        Minecraft.getInstance().join(player);
        return player;
    }

    /** Runs n server ticks, each followed by a client tick. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            Minecraft.getInstance().tick();
            ticks++;
        }
    }

    private static long fromMod(Registry<?> registry) {
        return registry.listElements().filter(h -> h.key().identifier().getNamespace().equals(modId)).count();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.printf("Loaded mod %s: %d blocks, %d items, %d block entity types, %d menus, %d screens, %d block entity renderers%n",
                modId, fromMod(BuiltInRegistries.BLOCK), fromMod(BuiltInRegistries.ITEM), fromMod(BuiltInRegistries.BLOCK_ENTITY_TYPE),
                fromMod(BuiltInRegistries.MENU), MenuScreens.count(), BlockEntityRenderers.providers().size());
        addPlayer(server.overworld());
        tick(args.length > 0 ? Integer.parseInt(args[0]) : 20);
        server.stopServer();
        Minecraft.getInstance().stop();
        System.out.println("Ran " + ticks + " ticks");
    }
}
