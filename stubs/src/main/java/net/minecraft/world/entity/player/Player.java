// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    /** Messages sent to this player, kept so a test can read them. */
    public final List<Component> systemMessages = new ArrayList<>(), overlayMessages = new ArrayList<>();
    public final AbstractContainerMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;

    public Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        setUUID(profile.id());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1); // a bare hand hits for 1
        inventoryMenu = new AbstractContainerMenu(null, 0) {
            { addStandardInventorySlots(inventory, 8, 84); }
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player player) { return true; }
        };
        containerMenu = inventoryMenu;
    }

    /**
     * The mode is always survival here, so isCreative and isSpectator are always false; in
     * Minecraft each player reports its own game mode.
     */
    public GameType gameMode() { return GameType.SURVIVAL; }
    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public boolean preventsBlockDrops() { return abilities.instabuild; }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    /**
     * The range is fixed here, whereas Minecraft reads the block interaction range attribute, so
     * modifiers to it have no effect in this stub.
     */
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    // Hands and worn items live in the inventory.
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(slot); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(slot, stack); }

    /**
     * Only mayBuild counts here; Minecraft also lets an adventure-mode stack's can_place_on list
     * allow the block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) { return abilities.mayBuild; }
    public boolean hasCorrectToolForDrops(BlockState state) { return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state); }

    /** Opens the provider's menu; only a server player opens menus. */
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    /**
     * Attacks the entity with the main hand, for the player's attack damage plus the held item's
     * attack-damage modifiers: a hit that lands lets the held item act on the target (hurtEnemy).
     */
    public void attack(Entity target) {
        // Only damage and hurtEnemy are modelled here; Minecraft also scales the hit by attack
        // cooldown and adds critical hits, sweeping, knockback and enchantment bonuses.
        if (!(target instanceof LivingEntity living) || !(level() instanceof net.minecraft.server.level.ServerLevel server)) return;
        ItemStack weapon = getMainHandItem();
        double damage = getAttributeValue(Attributes.ATTACK_DAMAGE);
        ItemAttributeModifiers held = weapon.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (held != null) for (ItemAttributeModifiers.Entry entry : held.modifiers())
            if (entry.attribute() == Attributes.ATTACK_DAMAGE && entry.slot() != EquipmentSlotGroup.OFFHAND) damage += entry.modifier().amount();
        if (living.hurtServer(server, damageSources().playerAttack(this), (float) damage)
                && !weapon.isEmpty()) weapon.getItem().hurtEnemy(weapon, living, this);
    }

    /** Uses the entity (Mob.mobInteract for mobs). */
    public InteractionResult interactOn(Entity entity, InteractionHand hand) { return entity.interact(this, hand); }

    /**
     * Here throwRandomly and prediction are ignored and the item gets no motion or thrower,
     * whereas Minecraft throws it forward or scatters it.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        item.setDefaultPickUpDelay();
        level().addFreshEntity(item);
        return item;
    }

    public void sendSystemMessage(Component message) { systemMessages.add(message); }
    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }

    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }
    /**
     * Minecraft also draws a new enchantment seed here; this stub only takes the levels.
     */
    public void onEnchantmentPerformed(ItemStack stack, int levels) { giveExperienceLevels(-levels); }
    public void awardStat(Identifier stat) { }

    @Override public void tick() {
        super.tick();
        cooldowns.tick();
    }

    public static class ItemCooldowns {
        private final Map<Item, Integer> remaining = new HashMap<>();

        /**
         * Cooldowns are keyed by item here, whereas Minecraft keys them by the stack's cooldown
         * group, so items that share a group don't share a cooldown in this stub.
         */
        public void addCooldown(ItemStack stack, int ticks) { remaining.put(stack.getItem(), ticks); }
        public boolean isOnCooldown(ItemStack stack) { return remaining.containsKey(stack.getItem()); }
        void tick() { remaining.replaceAll((item, ticks) -> ticks - 1); remaining.values().removeIf(ticks -> ticks <= 0); }
    }
}
