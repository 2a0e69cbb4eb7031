/*
 * Registers one tooltip callback that adds wrapped grey lines for portable terminals, the
 * planetary and interdimensional items, the infinity module and machine upgrades. The callback
 * tests the stack in that order and returns after the first match, so an earlier match never
 * reaches the upgrade lookup. Text comes from tr or PortableTerminals.text, and every piece goes
 * through append, which splits it at a pixel width before adding it to the tooltip list.
 * initialize should run once on the client, since each call registers another listener.
 */
package pt.renrovel.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import pt.renrovel.RenroVel;
import pt.renrovel.machine.MachineUpgrade;
import pt.renrovel.machine.MachineUpgrades;
import pt.renrovel.machine.UpgradeStats;
import pt.renrovel.portable.PortableData;
import pt.renrovel.portable.PortableTerminals;

/**
 * Hover descriptions for upgrades and portable terminals: a short line
 * on hover, and a wrapped breakdown only with 'Shift' held.
 */
public final class ModuleTooltips {
    public static void initialize() {
        ItemTooltipCallback.EVENT.register((stack, context, flags, lines) -> {
            // Raw key codes for left and right shift.
            boolean detail = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
            // Terminals show their bound state first, then either the two hints or the shift
            // prompt; 190 and 230 are wrap widths in font pixels.
            if (stack.is(PortableTerminals.ITEM)) {
                boolean bound = PortableData.binding(stack).isPresent();
                append(lines, PortableTerminals.text(bound ? "bound" : "unbound"), 190);
                if (detail) {
                    append(lines, PortableTerminals.text("bind_hint"), 230);
                    append(lines, PortableTerminals.text("lease_hint"), 230);
                } else {
                    append(lines, tr("shift"), 190);
                }
                return;
            }
            if (stack.is(PortableTerminals.PLANETARY)
                    || stack.is(PortableTerminals.INTERDIMENSIONAL)) {
                // Both items share this branch and pick their hint key with a second is test;
                // neither gets a shift detail.
                String key = stack.is(PortableTerminals.PLANETARY)
                        ? "planetary_hint" : "interdimensional_hint";
                append(lines, PortableTerminals.text(key), 190);
                return;
            }
            if (stack.is(RenroVel.INFINITY_MODULE)) {
                append(lines, tr("infinity"), 190);
                append(lines, tr(detail ? "infinity_detail" : "shift"), 220);
                return;
            }
            // Any other item is looked up as an upgrade, and NONE means it is not one, so nothing
            // is added.
            MachineUpgrade up = MachineUpgrades.fromStack(stack);
            if (up == MachineUpgrade.NONE) {
                return;
            }
            Component effect = switch (up.family()) {
                // Efficiency shows the saving as a percentage: if UpgradeStats.energy(100, level)
                // returned 75, the line would read 25.
                case EFFICIENCY -> tr("efficiency", 100 - UpgradeStats.energy(100, up.level()));
                // Level 5 speed is shown as instant; lower levels show a doubling factor, so level
                // 3 gives 1 << 3 = 8.
                case SPEED -> up.level() == 5 ? tr("instant") : tr("speed", 1 << up.level());
                case CAPACITY -> tr("capacity", UpgradeStats.capacity(up.level()));
                // An empty component adds no lines, because append's single empty word never makes
                // line non-empty.
                default -> Component.empty();
            };
            append(lines, effect, 190);
            if (detail) {
                append(lines, tr("detail"), 230);
                // These extra notes test the upgrade itself through up.is, not the family switched
                // on above.
                if (up.is(MachineUpgrade.SPEED) && up.level() == 5) {
                    append(lines, tr("instant_detail"), 230);
                }
                if (up.is(MachineUpgrade.CAPACITY)) {
                    append(lines, tr("capacity_detail"), 230);
                }
            } else {
                append(lines, tr("shift"), 190);
            }
        });
    }

    /**
     * Every key sits under gui.renrovel.upgrades., and args fill the translation's
     * placeholders.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.renrovel.upgrades." + key, args)
                .withStyle(ChatFormatting.GRAY);
    }

    /** Greedy word wrap; all produced lines are grey. */
    private static void append(List<Component> out, Component text, int maxWidth) {
        // Works on the plain string, so any styling in text is dropped and each output line is a
        // new grey literal.
        Font font = Minecraft.getInstance().font;
        String line = "";
        for (String word : text.getString().split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // An empty line always takes the next word, so a word wider than maxWidth still gets
            // its own line; at width 190, words of 100 and 120 pixels land on separate lines.
            if (line.isEmpty() || font.width(candidate) <= maxWidth) {
                line = candidate;
            } else {
                out.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
                // The word that overflowed starts the next line.
                line = word;
            }
        }
        if (!line.isEmpty()) {
            out.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
    }

    private ModuleTooltips() {
    }
}
