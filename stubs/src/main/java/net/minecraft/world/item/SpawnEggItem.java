// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.storage.TagValueInput;

public class SpawnEggItem extends Item {
    private final EntityType<?> type;

    public SpawnEggItem(Properties properties) {
        super(properties);
        type = properties.spawnEgg;
    }

    public static EntityType<?> getType(ItemStack stack) { return stack.getItem() instanceof SpawnEggItem egg ? egg.type : null; }

    /** Spawns the egg's entity in front of the clicked face, with the egg's entity data, and uses up one egg. */
    @Override public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        Entity entity = type == null ? null : type.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) return InteractionResult.FAIL;
        // The entity always goes into the neighbour on the clicked face with yaw 0 here, whereas
        // Minecraft spawns inside the clicked block when it has no collision shape and, on a
        // spawner, sets the spawner's entity instead.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        TypedEntityData<EntityType<?>> data = stack.get(DataComponents.ENTITY_DATA);
        if (data != null && data.type() == type) entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data.tag()));
        if (entity instanceof Mob mob) mob.finalizeSpawn(level, new DifficultyInstance(), EntitySpawnReason.SPAWN_ITEM_USE, null);
        if (!level.addFreshEntity(entity)) return InteractionResult.FAIL;
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
