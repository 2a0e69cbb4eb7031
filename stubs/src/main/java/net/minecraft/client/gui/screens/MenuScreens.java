// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** One screen constructor per menu type; opens the screen of a client menu the server opened. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) throw new IllegalStateException("Duplicate screen registration for " + type);
    }

    public static int count() { return SCREENS.size(); }

    /**
     * Builds the client menu from its type, makes it the local player's open menu and opens its screen.
     * Returns the client menu, or null when the type has no screen (nothing is opened then).
     */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> M create(MenuType<M> type, int containerId, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        // A type with no screen is skipped silently here, where Minecraft logs a warning.
        if (factory == null) return null;
        M menu = type.create(containerId, inventory);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(factory.create(menu, inventory, title));
        return menu;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
