/*
 * Client-side wiring for the quantum armor. It registers the armor menu screen, a renderer for all
 * four armor pieces, two key mappings, a HUD layer drawn after the hotbar, and extra tooltip
 * lines. Each client tick drains the key presses into ArmorActionPayload messages, with action 0
 * for the open key and 1 for the visor key. It then lets ExoVisor update. The HUD callback hands
 * ExoVisor the current key names. Tooltip text passes through append, which word-wraps it into
 * grey lines.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;

import pt.renrovel.RenroVel;
import pt.renrovel.armor.ArmorActionPayload;
import pt.renrovel.armor.ArmorData;
import pt.renrovel.armor.ArmorModuleItem;
import pt.renrovel.armor.ExoPowerLink;
import pt.renrovel.armor.QuantumArmor;
import pt.renrovel.armor.QuantumArmorItem;

public final class ArmorClient {
    /**
     * Both key mappings are registered when the class is initialised, under this shared category.
     */
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(RenroVel.id("armor"));
    private static final KeyMapping OPEN = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.renrovel.armor.open", 14, CATEGORY));
    private static final KeyMapping VISOR = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.renrovel.armor.visor", 25, CATEGORY));

    public static void initialize() {
        MenuScreens.register(QuantumArmor.MENU, ArmorScreen::new);
        ArmorRenderer.register(ctx -> new QuantumArmorRenderer(),
                QuantumArmor.HELMET, QuantumArmor.CHEST, QuantumArmor.LEGS, QuantumArmor.BOOTS);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The loops drain every queued click. Presses made while a screen is open or with no
            // player are dropped rather than sent later.
            while (OPEN.consumeClick())
                if (mc.player != null && mc.gui.screen() == null)
                    ClientPlayNetworking.send(new ArmorActionPayload(0));
            while (VISOR.consumeClick())
                if (mc.player != null && mc.gui.screen() == null)
                    ClientPlayNetworking.send(new ArmorActionPayload(1));
            ExoVisor.tick(mc);
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.HOTBAR, RenroVel.id("quantum_visor"), ArmorClient::hud);
        ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
            if (stack.getItem() instanceof QuantumArmorItem) {
                // Armor pieces show stored and maximum energy and the bound open key. The armor
                // hint appears only while shift() is true.
                append(lines, QuantumArmor.text("qf", ArmorData.energy(stack), ArmorData.capacity(stack)));
                append(lines, QuantumArmor.text("open_hint", OPEN.getTranslatedKeyMessage().getString()));
                if (shift())
                    append(lines, QuantumArmor.text("armor_hint"));
            }
            if (stack.getItem() instanceof ArmorModuleItem m) {
                // Module items always show their cost at their level. Holding shift() swaps the
                // generic shift prompt for a per-module hint key built from the lower-cased enum
                // name.
                append(lines, QuantumArmor.text("cost", m.module.cost(m.level)));
                if (shift())
                    append(lines, QuantumArmor.text("module_hint." + m.module.name().toLowerCase(Locale.ROOT)));
                else
                    append(lines, QuantumArmor.text("shift"));
            }
            if (stack.is(ExoPowerLink.ITEM)) {
                var binding = ExoPowerLink.binding(stack);
                // An unbound power link shows the binding tip; a bound one shows the source
                // position and dimension.
                append(lines, binding == null ? QuantumArmor.text("link_tip") :
                        QuantumArmor.text("link_source", binding.pos().toShortString(), binding.dimension()));
                append(lines, QuantumArmor.text("link_details", 512));
            }
        });
    }

    /**
     * True while either of the two checked key codes is held.
     */
    private static boolean shift() {
        return InputConstants.isKeyDown(225) ||
                InputConstants.isKeyDown(229);
    }

    // Word-wraps the text into grey tooltip lines of limited width.
    private static void append(List<Component> lines, Component text) {
        // Words are added greedily to the current line until the joined text would be wider than
        // 220. The first word on a line is never split, so a single long word may exceed that
        // width. Only the plain string is kept, so the original styling is replaced by grey.
        var font = Minecraft.getInstance().font;
        String line = "";
        for (var word : text.getString().split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(next) > 220) {
                lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
                line = word;
            } else
                line = next;
        }
        // Flushes the final partial line. Empty text leaves line empty and adds nothing.
        if (!line.isEmpty())
            lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        // Passes the current key names so the visor can display the player's actual bindings.
        ExoVisor.draw(g, Minecraft.getInstance(), OPEN.getTranslatedKeyMessage().getString(),
                VISOR.getTranslatedKeyMessage().getString());
    }

    private ArmorClient() {}
}
