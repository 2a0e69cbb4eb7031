/*
 * Mixin accessor that lets other code read the private pools list of any loot table.
 */
package pt.renrovel.mixin;

import java.util.List;

import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Exposes the pools of a loot table.
@Mixin(LootTable.class)
public interface EchoLootTableAccess {
    @Accessor("pools")
    List<LootPool> renrovel$echoPools();
}
