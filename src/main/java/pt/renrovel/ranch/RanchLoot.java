/*
 * Rolls the loot table of a mob obtained from VirtualLoot for a profile, placed centred one block
 * above the given position, and collects copies of the non-empty drops. It returns empty when no
 * mob is available, the mob has no loot table, the roll yields more than 64 stacks or it throws a
 * RuntimeException. The mob is handed back to VirtualLoot on every path once it was obtained.
 */
package pt.renrovel.ranch;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

import pt.renrovel.machine.VirtualLoot;

/** Loot evaluator backed by a real but never-inserted vanilla mob. */
public final class RanchLoot {
    public static Optional<List<ItemStack>> roll(ServerLevel level, BlockPos at, RanchProfile profile) {
        Mob mob = VirtualLoot.context(profile, () -> profile.createContext(level));
        if (mob == null) return Optional.empty();
        try {
            mob.setPos(at.getX() + .5, at.getY() + 1, at.getZ() + .5);
            Optional<ResourceKey<LootTable>> table = mob.getLootTable();
            if (table.isEmpty()) return Optional.empty();
            ArrayList<ItemStack> drops = new ArrayList<>();
            // An array holds the flag because the drop lambda cannot assign a local variable.
            boolean[] oversized = { false };
            mob.dropFromLootTable(level, mob.damageSources().generic(), false, table.get(), stack -> {
                if (stack.isEmpty()) {
                    return;
                }
                // Once 64 stacks are held, any further non-empty stack marks the roll oversized,
                // so 65 drops return empty rather than a truncated list.
                if (drops.size() >= 64) {
                    oversized[0] = true;
                    return;
                }
                drops.add(stack.copy());
            });
            return oversized[0] ? Optional.empty() : Optional.of(List.copyOf(drops));
        } catch (RuntimeException error) {
            return Optional.empty();
        } finally {
            // Runs after each return inside the try, including failures, so the borrowed mob is
            // always released.
            VirtualLoot.release(mob);
        }
    }

    private RanchLoot() {}
}
