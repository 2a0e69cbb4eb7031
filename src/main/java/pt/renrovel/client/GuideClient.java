/*
 * Registers the guide menu's screen and a key mapping for the guide. At the end of each client
 * tick, every queued press of that key is consumed. A press sends a `GuideOpenPayload` to the
 * server only when a player exists, no screen is open and the server accepts that payload type.
 */
package pt.renrovel.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;

import pt.renrovel.RenroVel;
import pt.renrovel.guide.GuideOpenPayload;
import pt.renrovel.guide.GuideSystem;

public final class GuideClient {
    public static void initialize() {
        MenuScreens.register(GuideSystem.MENU, GuideScreen::new);

        var key = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.renrovel.guide",
                10, KeyMapping.Category.register(RenroVel.id("guide"))));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Looping on `consumeClick` drains every queued press, so presses made while a screen
            // is open are dropped rather than kept for later.
            while (key.consumeClick()) if (client.player != null && client.gui.screen() == null
                    && ClientPlayNetworking.canSend(GuideOpenPayload.TYPE)) {
                ClientPlayNetworking.send(new GuideOpenPayload());
            }
        });
    }

    private GuideClient() {}
}
