// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health, absorption;
    private Player lastHurtByPlayer;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    public float yBodyRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    /** The attribute, made from the type's defaults the first time it is asked for. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Any attribute is made on demand here, while Minecraft returns null for attributes the
        // type's supplier lacks.
        return attributes.computeIfAbsent(attribute, a -> {
            AttributeSupplier defaults = DefaultAttributes.getSupplier(getType());
            return new AttributeInstance(a, defaults == null ? a.value().getDefaultValue() : defaults.getBaseValue(a));
        });
    }
    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    public boolean isBaby() { return false; }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = (float) Math.max(0, Math.min(amount, getAttributeValue(Attributes.MAX_ABSORPTION))); }

    // Effects: a stronger or longer instance replaces the current one; attribute modifiers follow the active instance.
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance current = effects.get(instance.getEffect());
        if (current != null && (current.getAmplifier() > instance.getAmplifier()
                || current.getAmplifier() == instance.getAmplifier() && current.getDuration() >= instance.getDuration())) return false;
        boolean clamp = current != null && removeModifiers(current);
        effects.put(instance.getEffect(), instance);
        for (MobEffect.AttributeTemplate template : instance.getEffect().value().attributeModifiers())
            getAttribute(template.attribute()).addOrUpdateTransientModifier(template.create(instance.getAmplifier()));
        if (clamp) setAbsorptionAmount(absorption); // clamped once, to the maximum after both changes
        return true;
    }
    /** True when a maximum-absorption modifier went, so absorption must be clamped to the new maximum. */
    private boolean removeModifiers(MobEffectInstance instance) {
        boolean clamp = false;
        for (MobEffect.AttributeTemplate template : instance.getEffect().value().attributeModifiers())
            if (getAttribute(template.attribute()).removeModifier(template.id()) && template.attribute() == Attributes.MAX_ABSORPTION) clamp = true;
        return clamp;
    }
    protected void tickEffects() {
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance instance = it.next();
            if (!instance.tick()) { it.remove(); if (removeModifiers(instance)) setAbsorptionAmount(absorption); }
        }
    }

    @Override public void tick() {
        super.tick();
        tickEffects();
        if (!useItem.isEmpty()) {
            if (useItemRemaining > 0) useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining--);
            // Use just stops at zero, with no finishUsingItem call, unlike Minecraft.
            if (useItemRemaining <= 0) stopUsingItem();
        }
    }

    // Equipment and hands.
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }

    // Damage and death.
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // There is no armor, protection, invulnerability time or knockback: damage comes off
        // absorption first, then health.
        if (isInvulnerableTo(level, source) || !isAlive()) return false;
        if (source.getEntity() instanceof Player player) lastHurtByPlayer = player;
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        setHealth(health - (amount - absorbed));
        if (health <= 0) die(source);
        return true;
    }
    /**
     * Empty, unlike Minecraft, where death drops loot and experience and credits the killer.
     */
    public void die(DamageSource source) { }
    /**
     * Only a player who hurt it counts, while Minecraft also falls back to other attackers.
     */
    public LivingEntity getKillCredit() { return lastHurtByPlayer; }
    /**
     * Null here, where Minecraft gives the generic hurt and death sounds.
     */
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }

    public Optional<ResourceKey<LootTable>> getLootTable() { return getType().getDefaultLootTable(); }

    /** Rolls the table as for this entity killed by the given source; each stack goes to the consumer. */
    public void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill, ResourceKey<LootTable> key, Consumer<ItemStack> output) {
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        // playerKill is ignored and no killer or luck parameters are set, unlike Minecraft.
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source);
        table.getRandomItems(params.create(LootContextParamSets.ENTITY), output);
    }
}
