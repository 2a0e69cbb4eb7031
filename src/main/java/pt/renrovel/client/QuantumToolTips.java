/*
 * Adds lines to the tooltip of quantum tool items: charge against capacity, a wide/single mode
 * line for every kind except swords, then either a shift prompt or, while either checked key is
 * down, recharge and kind-specific hints. Each line is word-wrapped to 215 pixels and given one
 * colour.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import pt.renrovel.tools.QuantumToolItem;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;
import pt.renrovel.tools.ToolKind;

public final class QuantumToolTips {
    public static void initialize() {
        ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
            if (!(stack.getItem() instanceof QuantumToolItem item)) return;
            append(lines, QuantumTools.text("charge", ToolCharge.energy(stack),
                    ToolCharge.CAPACITY), ChatFormatting.AQUA);
            if (item.kind() != ToolKind.SWORD) {
                append(lines, QuantumTools.text(ToolCharge.wide(stack) ? "wide" : "single"),
                        ChatFormatting.LIGHT_PURPLE);
            }
            // When neither key code is down, only the prompt line is added and the detail hints
            // are skipped.
            boolean shift = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
            if (!shift) {
                append(lines, QuantumTools.text("shift"), ChatFormatting.GRAY);
                return;
            }
            append(lines, QuantumTools.text("recharge_hint"), ChatFormatting.GRAY);
            if (item.kind() == ToolKind.SWORD) {
                append(lines, QuantumTools.text("sword_hint"), ChatFormatting.GRAY);
            } else {
                append(lines, QuantumTools.text("mode_hint"), ChatFormatting.GRAY);
                append(lines, QuantumTools.text("cost"), ChatFormatting.GRAY);
                // Pickaxes get no extra line; other kinds look up "<lower-cased enum name>_hint",
                // so a kind named X uses "x_hint".
                if (item.kind() != ToolKind.PICKAXE) {
                    append(lines, QuantumTools.text(item.kind().name().toLowerCase(Locale.ROOT) + "_hint"),
                            ChatFormatting.GRAY);
                }
            }
        });
    }

    /**
     * Greedy word wrap on single spaces. A word is carried to a new line when adding it would
     * exceed 215 pixels, and a single word wider than that still gets its own line. Each line is
     * rebuilt as a literal, so only the given colour is kept from the original component's
     * styling. Empty text adds nothing.
     */
    private static void append(List<Component> lines, Component text, ChatFormatting color) {
        String line = "";
        var font = Minecraft.getInstance().font;
        for (String word : text.getString().split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // The non-empty check keeps the first word of every line from being flushed as an
            // empty line.
            if (!line.isEmpty() && font.width(next) > 215) {
                lines.add(Component.literal(line).withStyle(color));
                line = word;
            } else line = next;
        }
        if (!line.isEmpty()) lines.add(Component.literal(line).withStyle(color));
    }
    private QuantumToolTips() {}
}
