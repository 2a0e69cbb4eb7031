// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    /** The components every new stack of this item starts with. */
    final Map<DataComponentType<?>, Object> components;
    final int maxStackSize;
    private final String descriptionId;
    private final TagKey<Block> mineable;
    private final float miningSpeed;

    public Item(Properties properties) {
        components = Map.copyOf(properties.components);
        maxStackSize = properties.maxStackSize;
        mineable = properties.mineable;
        miningSpeed = properties.miningSpeed;
        ResourceKey<Item> id = properties.id;
        // Without an id this stub names the item item.unnamed, where Minecraft throws because the
        // item id is not set.
        descriptionId = properties.description != null ? properties.description : id == null ? "item.unnamed"
                : (properties.blockPrefix ? "block." : "item.") + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
    }

    @Override public Item asItem() { return this; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Component getName(ItemStack stack) {
        Component name = stack.get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(descriptionId);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /**
     * A stack with a block transformer (hoe, shovel) turns the clicked block into its tool's result,
     * from any face but the bottom, when the block above is air: the hoe tills dirt into farmland,
     * the shovel flattens grass and dirt into a path.
     */
    public InteractionResult useOn(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!stack.has(DataComponents.BLOCK_TRANSFORMER) || context.getClickedFace() == Direction.DOWN
                || !level.getBlockState(pos.above()).isAir()) return InteractionResult.PASS;
        BlockState state = level.getBlockState(pos);
        // Minecraft's hoe also tills grass and path, and its shovel also flattens podzol, coarse
        // dirt, mycelium and rooted dirt; the tool also takes no damage here.
        Block result = mineable == BlockTags.MINEABLE_WITH_HOE && state.is(Blocks.DIRT) ? Blocks.FARMLAND
                : mineable == BlockTags.MINEABLE_WITH_SHOVEL && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)) ? Blocks.DIRT_PATH : null;
        if (result == null) return InteractionResult.PASS;
        level.setBlock(pos, result.defaultBlockState(), 11);
        return InteractionResult.SUCCESS;
    }
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) { }
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) { }
    public int getUseDuration(ItemStack stack, LivingEntity user) { return 0; }
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) { }
    /**
     * The bar is always hidden, at width 13 and color 0, in this stub; Minecraft shows it for
     * damaged stacks and scales both by durability.
     */
    public boolean isBarVisible(ItemStack stack) { return false; }
    public int getBarWidth(ItemStack stack) { return 13; }
    public int getBarColor(ItemStack stack) { return 0; }
    public boolean canFitInsideContainerItems() { return true; }

    /** Tools (pickaxe, axe, shovel, hoe) mine their tag's blocks at their material's speed. */
    public float getDestroySpeed(ItemStack stack, BlockState state) { return mineable != null && state.is(mineable) ? miningSpeed : 1.0F; }
    /**
     * Tool tier is ignored, so any pickaxe suits every pickaxe block; Minecraft also rejects
     * blocks in the material's incorrect-for-drops tag.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return mineable != null && state.is(mineable); }
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity user) { return true; }
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity user) { return mineable != null; }
    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { }

    /** The first non-air block along the player's view within 5 blocks, else the air block 5 blocks out. */
    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getViewVector(1.0F);
        // Samples points every 0.05 blocks, ignoring the fluid mode and block shapes; Minecraft
        // ray-traces collision shapes up to the player's interaction range.
        for (double d = 0; d <= 5.0; d += 0.05) {
            Vec3 at = eye.add(view.scale(d));
            BlockPos pos = BlockPos.containing(at);
            if (!level.getBlockState(pos).isAir())
                return new BlockHitResult(at, Direction.getApproximateNearest(view).getOpposite(), pos, false);
        }
        Vec3 end = eye.add(view.scale(5.0));
        return new BlockHitResult(end, Direction.getApproximateNearest(view).getOpposite(), BlockPos.containing(end), false);
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        int maxStackSize = 64;
        ResourceKey<Item> id;
        String description;
        boolean blockPrefix;
        TagKey<Block> mineable;
        float miningSpeed = 1.0F;
        EntityType<?> spawnEgg;

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int max) { maxStackSize = max; return this; }
        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }
        public Properties overrideDescription(String key) { description = key; return this; }
        public Properties craftRemainder(Item item) { return this; }
        public Properties fireResistant() { return this; }
        public Properties rarity(Rarity rarity) { return this; }
        public <T> Properties component(DataComponentType<T> type, T value) { components.put(type, value); return this; }
        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }
        /**
         * Only limits stacking to one; Minecraft also gives durability, armor attributes and an
         * equipment slot.
         */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) { return stacksTo(1); }
        public Properties spawnEgg(EntityType<?> type) { spawnEgg = type; return this; }
        /**
         * Damage and speed are ignored here and for the sword, and no durability is set; Minecraft
         * builds attack attributes and durability from them.
         */
        public Properties pickaxe(ToolMaterial material, float damage, float speed) { return tool(material, BlockTags.MINEABLE_WITH_PICKAXE); }
        public Properties axe(ToolMaterial material, float damage, float speed) { return tool(material, BlockTags.MINEABLE_WITH_AXE); }
        public Properties shovel(ToolMaterial material, float damage, float speed) { return tool(material, BlockTags.MINEABLE_WITH_SHOVEL).component(DataComponents.BLOCK_TRANSFORMER, Unit.INSTANCE); }
        public Properties hoe(ToolMaterial material, float damage, float speed) { return tool(material, BlockTags.MINEABLE_WITH_HOE).component(DataComponents.BLOCK_TRANSFORMER, Unit.INSTANCE); }
        public Properties sword(ToolMaterial material, float damage, float speed) { return stacksTo(1); }

        private Properties tool(ToolMaterial material, TagKey<Block> tag) {
            mineable = tag;
            miningSpeed = material.speed();
            return stacksTo(1);
        }
    }
}
