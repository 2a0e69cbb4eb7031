/*
 * Rolls the gameplay/quantum_fishing loot table as a fishing catch at the centre of a block
 * position, using a plain fishing rod as the tool and zero luck. It returns an immutable list of
 * copied stacks. On overflow or any runtime exception it returns an empty Optional instead.
 */
package pt.renrovel.fishing;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;

public final class FishingLoot {
    public static Optional<List<ItemStack>> roll(ServerLevel level, BlockPos at, FishingProfile profile) {
        try {
            var key = ResourceKey.create(Registries.LOOT_TABLE, RenroVel.id("gameplay/quantum_fishing"));
            LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
            // The FISHING parameter set is given an origin and a tool; the tool is a fresh
            // unenchanted rod.
            var params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(at)).withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD)).withLuck(0F).create(LootContextParamSets.FISHING);
            // A one-element array is used as the flag because the lambda can only capture
            // effectively final locals.
            var drops = new ArrayList<ItemStack>(); boolean[] overflow = { false };
            // Empty stacks are ignored. Once 64 stacks are held, any further stack sets overflow,
            // which discards the whole roll rather than truncating it. Each stack is copied so the
            // caller owns it.
            table.getRandomItems(params, 0L, stack -> { if (stack.isEmpty()) return; if (drops.size() >= 64) overflow[0] = true; else drops.add(stack.copy()); });
            return overflow[0] ? Optional.empty() : Optional.of(List.copyOf(drops));
        } catch (RuntimeException exception) { return Optional.empty(); }
    }
    private FishingLoot() {}
}
