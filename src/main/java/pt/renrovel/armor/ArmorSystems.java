/*
 * Runs worn armor modules for one server player each tick. Each piece whose kind matches its slot
 * offers its installed modules, one per type per piece. For each module type, sources are tried
 * from the highest level down and at most one activates, paying from its host piece. Active-module
 * bitmasks are gathered per stack and written back at the end, and the shield's absorption
 * modifier is dropped whenever no shield ran.
 */
package pt.renrovel.armor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;
import pt.renrovel.tools.QuantumToolItem;
import pt.renrovel.tools.ToolCharge;

public final class ArmorSystems {
    /**
     * Pairs a module with the worn stack that hosts it and pays its cost.
     */
    private record Source(ItemStack armor, ArmorModuleItem module) { }
    public static final Identifier SHIELD_ATTRIBUTE = RenroVel.id("containment_shield");

    /** Activates at most one module of each type and distributes local armor energy. */
    public static void tick(ServerPlayer player) {
        // Dead or spectating players run no modules: the shield bonus is withdrawn, absorption is
        // cut to the lowered maximum, and every slot's mask is zeroed.
        if (!player.isAlive() || player.isSpectator()) {
            AttributeInstance attr = player.getAttribute(Attributes.MAX_ABSORPTION);
            if (attr.removeModifier(SHIELD_ATTRIBUTE)) player.setAbsorptionAmount((float) Math.min(player.getAbsorptionAmount(), attr.getValue()));
            for (ArmorKind k : ArmorKind.values()) ArmorData.active(player.getItemBySlot(k.type.getSlot()), 0);
            return;
        }
        EnumMap<ArmorModule, List<Source>> available = new EnumMap<>(ArmorModule.class);
        IdentityHashMap<ItemStack, Integer> usage = new IdentityHashMap<>();
        for (ArmorKind kind : ArmorKind.values()) {
            ItemStack armor = player.getItemBySlot(kind.type.getSlot());
            if (ArmorData.kind(armor) != kind) continue;
            // A zero entry clears the mask of disabled or idle pieces at the end; pieces failing
            // the kind check get no entry and keep their mask.
            usage.put(armor, 0);
            if (!ArmorData.enabled(armor)) continue;
            // The visor costs 64 energy per tick; its flag replaces the zero, and module bits are
            // later OR-ed onto it.
            if (kind == ArmorKind.HELMET && ArmorData.visor(armor) && ArmorData.spend(armor, 64L)) usage.put(armor, ArmorData.VISOR_ACTIVE);
            EnumSet<ArmorModule> seen = EnumSet.noneOf(ArmorModule.class);
            // Only the first installed module of each type counts per piece, and modules that do
            // not accept this kind are ignored.
            for (ItemStack installed : ArmorData.modules(armor, player.level())) if (installed.getItem() instanceof ArmorModuleItem module && module.module.accepts(kind) && seen.add(module.module)) available.computeIfAbsent(module.module, ignored -> new ArrayList<>()).add(new Source(armor, module));
        }
        boolean shield = false;
        for (var entry : available.entrySet()) {
            // Highest level first; stable sorting keeps slot order among equal levels.
            entry.getValue().sort(Comparator.comparingInt((Source source) -> source.module.level).reversed());
            for (Source source : entry.getValue()) {
                ArmorModuleItem moduleItem = source.module;
                ArmorModule module = moduleItem.module;
                ItemStack armor = source.armor;
                int cost = module.cost(moduleItem.level);
                if (ArmorData.energy(armor) < cost) continue; // An underpowered higher module must not hide a working lower module.
                if (module.effect != null) {
                    int duration = module == ArmorModule.VISION ? 260 : 40;
                    var current = player.getEffect(module.effect);
                    int amplifier = moduleItem.level - 1;
                    // A stronger existing effect ends this type for the tick without trying lower
                    // sources. So does an equal one that is not both ambient and hidden, or that
                    // lasts longer than the new duration.
                    if (current != null && (current.getAmplifier() > amplifier || (current.getAmplifier() == amplifier && (!current.isAmbient() || current.isVisible() || current.getDuration() > duration)))) break;
                    if (!ArmorData.spend(armor, cost)) continue;
                    player.addEffect(new MobEffectInstance(module.effect, duration, amplifier, true, false, true));
                } else if (module == ArmorModule.SHIELD) {
                    if (!ArmorData.spend(armor, cost)) continue;
                    shield = true;
                    player.addEffect(new MobEffectInstance(QuantumArmor.SHIELD_EFFECT, 40, moduleItem.level - 1, true, false, true));
                    AttributeInstance attr = player.getAttribute(Attributes.MAX_ABSORPTION);
                    // Each level adds 4 max absorption, so level 2 adds 8.
                    attr.addOrUpdateTransientModifier(new AttributeModifier(SHIELD_ATTRIBUTE, 4 * moduleItem.level, AttributeModifier.Operation.ADD_VALUE));
                    player.setAbsorptionAmount((float) Math.min(player.getAbsorptionAmount(), attr.getValue()));
                    float missing = (float) Math.max(0, attr.getValue() - player.getAbsorptionAmount());
                    // Restores whole points, at most 2 per tick at 2560 energy each, bounded by
                    // the gap and the energy left. With maximum 8, absorption 5.5 and 6000 energy,
                    // both bounds give 2, costing 5120.
                    int repair = (int) Math.min(2, Math.min(Math.floor(missing), ArmorData.energy(armor) / 2560L));
                    if (repair > 0 && ArmorData.spend(armor, repair * 2560L)) player.setAbsorptionAmount(player.getAbsorptionAmount() + repair);
                } else {
                    // Main hand before offhand; without a quantum tool in either hand, no source
                    // of this type is tried.
                    ItemStack tool = player.getMainHandItem().getItem() instanceof QuantumToolItem ? player.getMainHandItem() : player.getOffhandItem().getItem() instanceof QuantumToolItem ? player.getOffhandItem() : ItemStack.EMPTY;
                    if (tool.isEmpty()) break;
                    long missing = ToolCharge.CAPACITY - ToolCharge.energy(tool);
                    long usableAfterActivation = ArmorData.energy(armor) - cost;
                    // The cap doubles per level, 1024 at level 1 and 4096 at level 3. The 10/11
                    // factor keeps the charge plus its tenth fee within the energy left after
                    // activation, so 1100 usable allows 1000 plus 100.
                    long accepted = Math.min(missing, Math.min(1024L << moduleItem.level - 1, usableAfterActivation * 10L / 11L));
                    if (accepted <= 0) break;
                    long transferCost = (accepted + 9) / 10L;
                    // Cost, charge and fee go through one spend, so the tool is charged only when
                    // the whole sum is paid.
                    if (ArmorData.spend(armor, cost + accepted + transferCost)) {
                        ToolCharge.energy(tool, ToolCharge.energy(tool) + accepted);
                        player.addEffect(new MobEffectInstance(QuantumArmor.INDUCTION_EFFECT, 40, moduleItem.level - 1, true, false, true));
                    } else continue;
                }
                // Sets the bit of the module's ordinal in its host piece's mask; the break leaves
                // lower sources of the type unused.
                usage.merge(armor, 1 << module.ordinal(), (a, b) -> a | b);
                break;
            }
        }
        if (!shield) {
            AttributeInstance attr = player.getAttribute(Attributes.MAX_ABSORPTION);
            if (attr.removeModifier(SHIELD_ATTRIBUTE)) player.setAbsorptionAmount((float) Math.min(player.getAbsorptionAmount(), attr.getValue()));
        }
        usage.forEach(ArmorData::active);
        player.getInventory().setChanged();
    }
    private ArmorSystems() { }
}
