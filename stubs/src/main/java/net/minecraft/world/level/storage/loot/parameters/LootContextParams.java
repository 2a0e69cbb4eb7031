// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    /**
     * These keys carry no name, unlike Minecraft, where each parameter wraps a ResourceLocation
     * id.
     */
    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>();
    public static final LootContextParam<Player> LAST_DAMAGE_PLAYER = new LootContextParam<>();
    public static final LootContextParam<DamageSource> DAMAGE_SOURCE = new LootContextParam<>();
    public static final LootContextParam<Entity> ATTACKING_ENTITY = new LootContextParam<>();
    public static final LootContextParam<Entity> DIRECT_ATTACKING_ENTITY = new LootContextParam<>();
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>();
    public static final LootContextParam<ItemStack> TOOL = new LootContextParam<>();
    public static final LootContextParam<BlockState> BLOCK_STATE = new LootContextParam<>();
    public static final LootContextParam<BlockEntity> BLOCK_ENTITY = new LootContextParam<>();
}
