/*
 * Rolls a mob's death loot without killing anything in the world. A temporary mob comes from
 * VirtualLoot and is placed above the given block. It is paired with a table chosen by table(),
 * and that table is rolled in the ENTITY context. The finally block releases the mob whenever one
 * was obtained. Disabled types, tables without pools, oversized rolls and runtime exceptions all
 * yield an empty Optional rather than a partial list.
 */
package pt.renrovel.echo;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import pt.renrovel.RenroVel;
import pt.renrovel.machine.VirtualLoot;
import pt.renrovel.mixin.EchoLootTableAccess;

public final class EchoLoot {
    /**
     * Fixed profile for the simulated killer player built in roll.
     */
    private static final GameProfile SIMULATOR = new GameProfile(
            UUID.fromString("d32d1d0d-922c-4e0a-98db-70b04f540e69"),
            "QuantumEcho");

    public static Optional<List<ItemStack>> roll(ServerLevel level, BlockPos position, EchoProfile profile) {
        // Rolls for the entity type stored in the profile.
        return roll(level, position, EchoTarget.of(profile.type));
    }

    public static Optional<List<ItemStack>> roll(ServerLevel level, BlockPos position, EchoTarget target) {
        EntityType<?> type = target.type();
        // Types in the DISABLED tag are refused before any mob is created.
        if (type.builtInRegistryHolder().is(EchoTarget.DISABLED)) {
            return Optional.empty();
        }

        Mob mob = null;
        try {
            mob = VirtualLoot.context(type, () -> EchoTarget.createContext(type, level));
            // A null mob means no context could be made for this type; the finally block then has
            // nothing to release.
            if (mob == null) {
                return Optional.empty();
            }
            // Centered on the block's x and z and one block above it, so position-based loot
            // conditions see that spot.
            mob.setPos(position.getX() + 0.5, position.getY() + 1, position.getZ() + 0.5);
            LootTable table = table(level, mob);
            if (!hasPools(table)) {
                return Optional.empty();
            }

            LootParams.Builder context = new LootParams.Builder(level)
                    .withParameter(LootContextParams.THIS_ENTITY, mob)
                    .withParameter(LootContextParams.ORIGIN, mob.position())
                    .withParameter(LootContextParams.DAMAGE_SOURCE, mob.damageSources().generic());
            // Only types without an EchoProfile get a survival-mode player as the killer, so loot
            // conditions that need a player kill can pass. The player-attack damage source
            // replaces the generic one set above.
            if (EchoProfile.forType(type) == null) {
                Player player = VirtualLoot.actor(() -> new Player(level, SIMULATOR) {
                    @Override
                    public GameType gameMode() {
                        return GameType.SURVIVAL;
                    }
                });
                player.setId(-1);
                player.setPos(mob.position());
                context
                        .withParameter(LootContextParams.LAST_DAMAGE_PLAYER, player)
                        .withParameter(LootContextParams.ATTACKING_ENTITY, player)
                        .withParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, player)
                        .withParameter(LootContextParams.DAMAGE_SOURCE, mob.damageSources().playerAttack(player));
            }

            ArrayList<ItemStack> result = new ArrayList<>();
            // A one-element array, because the lambda cannot reassign a local variable.
            boolean[] overflow = {false};
            table.getRandomItems(
                    context.create(LootContextParamSets.ENTITY),
                    stack -> {
                        if (stack.isEmpty()) {
                            return;
                        }
                        // A 65th non-empty stack marks the roll as overflowing. The whole result
                        // is then discarded, not truncated.
                        if (result.size() >= 64) {
                            overflow[0] = true;
                            return;
                        }
                        result.add(stack.copy());
                    });
            return overflow[0] ? Optional.empty() : Optional.of(List.copyOf(result));
        } catch (RuntimeException exception) {
            return Optional.empty();
        } finally {
            if (mob != null) {
                VirtualLoot.release(mob);
            }
        }
    }

    private static boolean hasPools(LootTable table) {
        // A table counts only if it is not the shared empty table and has at least one pool, read
        // through the mixin accessor.
        return table != LootTable.EMPTY
                && !((EchoLootTableAccess) table).renrovel$echoPools().isEmpty();
    }

    private static LootTable table(ServerLevel level, Mob mob) {
        var registries = level.getServer().reloadableRegistries();
        var id = EntityType.getKey(mob.getType());
        // The per-type override is checked first. For minecraft:zombie the path under RenroVel.id
        // is echo/minecraft/zombie.
        var override = ResourceKey.create(
                Registries.LOOT_TABLE,
                RenroVel.id("echo/" + id.getNamespace() + "/" + id.getPath()));
        var table = registries.getLootTable(override);
        if (table != LootTable.EMPTY) {
            return table;
        }

        // Otherwise use the mob's own loot table, or the empty table when it has none.
        table = mob.getLootTable()
                .map(registries::getLootTable)
                .orElse(LootTable.EMPTY);
        // A wither whose table has no pools falls back to the gameplay/echo_wither table.
        if (!hasPools(table) && mob.getType() == EntityTypes.WITHER) {
            return registries.getLootTable(ResourceKey.create(
                    Registries.LOOT_TABLE,
                    RenroVel.id("gameplay/echo_wither")));
        }
        return table;
    }

    private EchoLoot() {
    }
}
