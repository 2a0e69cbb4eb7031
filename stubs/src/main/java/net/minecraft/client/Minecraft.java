// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.resources.ResourceManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

/**
 * The client, in the server's process. join(serverPlayer) makes it play as that player: a LocalPlayer in a
 * ClientLevel that reads the server level's blocks, a game mode that reaches the server menu, networking
 * to the server's receivers, and the screen of every menu the server opens for that player.
 * tick() is the client tick the launcher calls.
 */
public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    private final ResourceManager resourceManager = new ResourceManager();
    private final ModelManager modelManager = new ModelManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final AtlasManager atlasManager = new AtlasManager();
    private final SoundManager soundManager = new SoundManager();
    private ServerPlayer connection;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public ResourceManager getResourceManager() { return resourceManager; }
    public ModelManager getModelManager() { return modelManager; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public SoundManager getSoundManager() { return soundManager; }

    /** The server player this client plays as; null before join. */
    public ServerPlayer connection() { return connection; }

    /** Replaces the open screen (null closes it); the new one is built for the GUI size. */
    public void setScreen(Screen screen) {
        Screen old = gui.screen();
        gui.setScreen(screen);
        if (old != null) old.removed();
        // The screen is sized to the fixed Gui canvas, while Minecraft uses the window's
        // GUI-scaled size.
        if (screen != null) screen.init(this, Gui.WIDTH, Gui.HEIGHT);
    }

    /** Plays as the server player from now on; a screen left open from before is closed. */
    public void join(ServerPlayer serverPlayer) {
        setScreen(null);
        connection = serverPlayer;
        level = new ClientLevel(serverPlayer.level());
        player = new LocalPlayer(level, new GameProfile(serverPlayer.getUUID(), "player"));
        gameMode = new MultiPlayerGameMode(this);
        follow();
        ClientPlayNetworking.connect();
        ServerPlayer.menuListener = (opener, provider, menu) -> { if (opener == connection) open(provider.getDisplayName(), menu); };
    }

    /** The server opened a menu: its client copy is built from the menu type and kept in step with it. */
    private void open(net.minecraft.network.chat.Component title, AbstractContainerMenu serverMenu) {
        if (player.containerMenu != player.inventoryMenu) setScreen(null);
        AbstractContainerMenu clientMenu = MenuScreens.create(serverMenu.getType(), serverMenu.containerId, player.getInventory(), title);
        if (clientMenu == null) return;
        serverMenu.setSynchronizer(new ContainerSynchronizer() {
            @Override public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) { clientMenu.setItem(slot, 0, stack); }
            @Override public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) { clientMenu.setCarried(stack); }
            @Override public void sendDataChange(AbstractContainerMenu menu, int id, int value) { clientMenu.setData(id, value); }
        });
    }

    /** Closes the open menu on both sides (the screen calls this when it is left). */
    public void closeContainer() {
        if (connection != null && connection.containerMenu.containerId == player.containerMenu.containerId) connection.closeContainer();
        player.closeContainer();
    }

    /**
     * Follows the server player: a menu it closed, its level, position and look, its worn and held items
     * (a changed stack is copied), the attachments synced to it, and what it aims at.
     */
    private void follow() {
        if (player.containerMenu != player.inventoryMenu && connection.containerMenu.containerId != player.containerMenu.containerId) {
            player.closeContainer();
            setScreen(null);
        }
        if (level.source() != connection.level()) {
            level = new ClientLevel(connection.level());
            player.setLevel(level);
        }
        player.snapTo(connection.getX(), connection.getY(), connection.getZ(), connection.getYRot(), connection.getXRot());
        player.getInventory().setSelectedSlot(connection.getInventory().getSelectedSlot());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = connection.getItemBySlot(slot);
            if (!ItemStack.matches(stack, player.getItemBySlot(slot))) player.setItemSlot(slot, stack.copy());
        }
        AttachmentRegistry.syncToTarget(connection, player);
        // This picks blocks only. Minecraft's hit result also finds the entity aimed at.
        hitResult = player.pick(player.blockInteractionRange(), 1f, false);
    }

    /** One client tick: the open screen ticks, then END_CLIENT_TICK fires. */
    public void tick() {
        // Here a tick only follows the server player, ticks the screen and fires END_CLIENT_TICK.
        // Minecraft also ticks the level, entities and game mode, and fires START_CLIENT_TICK
        // first.
        if (connection != null) follow();
        if (gui.screen() != null) gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void stop() { ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this); }
}
