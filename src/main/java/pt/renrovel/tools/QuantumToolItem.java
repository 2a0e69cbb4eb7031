/*
 * Implements the charge-powered tool item. Stored charge, read and written through ToolCharge,
 * gates mining speed, drops, block breaking and right-click transforms, and each paid action
 * spends a fixed cost instead of durability. refresh keeps the item model and attack attributes in
 * step with the charge; it runs on every inventory tick and after every charge write. Mining hands
 * off to QuantumTools.paidMine for area breaking, and sneak-use toggles wide mode. Sneak-using on
 * a quantum cell starts a held use whose ticks pull charge from the cell into the stack.
 */
package pt.renrovel.tools;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import pt.renrovel.RenroVel;
import pt.renrovel.block.QuantumCellBlockEntity;

/** Unbreakable tool that spends stored charge instead of durability. */
public final class QuantumToolItem extends Item {
    private final ToolKind kind;

    /**
     * Modifiers used once the charge covers the kind's attack cost; built once in the constructor
     * so refresh can compare and swap without rebuilding.
     */
    private final ItemAttributeModifiers on;

    /**
     * Modifiers used below the attack cost, also the ones register puts on a fresh stack.
     */
    private final ItemAttributeModifiers off;

    public QuantumToolItem(final Item.Properties properties, final ToolKind kind) {
        super(properties);
        this.kind = kind;
        this.on = attributes(kind, true);
        this.off = attributes(kind, false);
    }

    public ToolKind kind() { return this.kind; }

    /**
     * Threshold for the powered look and bar colour: the sword needs its 512-point attack cost,
     * every other kind the 128-point transform cost.
     */
    public int activationCost() {
        return this.kind == ToolKind.SWORD ? this.kind.attackCost() : ToolCharge.TRANSFORM_COST;
    }

    /**
     * Damage is the kind's value minus one, added on top of the player's base; unpowered tools
     * fall back to 2.0, so a pickaxe adds 5 powered and 1 unpowered. Attack speed is the same in
     * both states.
     */
    public static ItemAttributeModifiers attributes(final ToolKind kind, final boolean powered) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        net.minecraft.world.item.Item.BASE_ATTACK_DAMAGE_ID,
                        (powered ? kind.damage : 2.0F) - 1,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                        net.minecraft.world.item.Item.BASE_ATTACK_SPEED_ID,
                        kind.speed,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /** Swaps the item model and attack attributes to match the current charge. */
    public void refresh(final ItemStack stack) {
        // The model follows powered (charge at least activationCost) while the attributes follow
        // attackCost, so a pickaxe at 200 charge shows the powered model but keeps the unpowered
        // damage until it reaches 256.
        final boolean powered = ToolCharge.powered(stack);
        final var model = RenroVel.id(this.kind.id + (powered ? "" : "_off"));
        // Components are only written when they differ, so ticking a stack whose state is already
        // right leaves it untouched.
        if (!model.equals(stack.get(DataComponents.ITEM_MODEL))) {
            stack.set(DataComponents.ITEM_MODEL, model);
        }
        final ItemAttributeModifiers attributes =
                ToolCharge.energy(stack) >= this.kind.attackCost() ? this.on : this.off;
        if (!attributes.equals(stack.get(DataComponents.ATTRIBUTE_MODIFIERS))) {
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, attributes);
        }
    }

    @Override
    public void inventoryTick(final ItemStack stack, final ServerLevel level, final Entity owner, final EquipmentSlot slot) {
        // Runs on the server each tick the stack sits in an inventory, catching charge changes
        // made by any path.
        this.refresh(stack);
    }

    @Override
    public float getDestroySpeed(final ItemStack stack, final BlockState state) {
        // Below one block's cost the tool digs at bare-hand speed 1.0.
        return ToolCharge.energy(stack) >= ToolCharge.BLOCK_COST
                ? super.getDestroySpeed(stack, state) : 1.0F;
    }

    @Override
    public boolean isCorrectToolForDrops(final ItemStack stack, final BlockState state) {
        // The same gate removes the right to drops, so blocks that need the proper tool drop
        // nothing while the tool is uncharged.
        return ToolCharge.energy(stack) >= ToolCharge.BLOCK_COST && super.isCorrectToolForDrops(stack, state);
    }

    @Override
    public boolean canDestroyBlock(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos, final LivingEntity user) {
        // Creative players can break with any kind except the sword.
        if (user instanceof Player player && player.isCreative()) {
            return this.kind != ToolKind.SWORD;
        }
        // Survival breaking needs the larger of the block cost and the activation cost: 256 for
        // the digging tools, 512 for the sword.
        return ToolCharge.energy(stack) >= Math.max(ToolCharge.BLOCK_COST, this.activationCost());
    }

    @Override
    public boolean mineBlock(final ItemStack stack, final Level level, final BlockState state, final BlockPos pos, final LivingEntity user) {
        // Only blocks with positive hardness cost charge, so instant-break blocks are free, and
        // creative players never pay; spend refuses silently when charge is short, a case
        // canDestroyBlock normally rules out beforehand.
        if (!level.isClientSide() && state.getDestroySpeed(level, pos) > 0.0F
                && (!(user instanceof Player player) || !player.isCreative())) {
            ToolCharge.spend(stack, ToolCharge.BLOCK_COST);
        }
        if (!level.isClientSide() && user instanceof ServerPlayer player) {
            // Every server-side break reaches paidMine, including those made inside breakArea;
            // paidMine ignores nested calls and expands only when a face was recorded.
            QuantumTools.paidMine(player, pos, state);
        }
        return true;
    }

    @Override
    public void hurtEnemy(final ItemStack stack, final LivingEntity target, final LivingEntity attacker) {
        if (!attacker.level().isClientSide()
                && (!(attacker instanceof Player player) || !player.isCreative())) {
            // Each hit costs the attack cost, 512 for the sword and 256 otherwise; a short charge
            // is left unspent.
            ToolCharge.spend(stack, this.kind.attackCost());
        }
    }

    @Override public boolean isBarVisible(final ItemStack stack) { return true; }

    @Override public int getBarWidth(final ItemStack stack) {
        // Scales charge to the 13-pixel bar: 128000 of 256000 gives 6.5, rounded to 7.
        return (int) Math.round(13 * ToolCharge.energy(stack) / (double) ToolCharge.CAPACITY);
    }

    @Override public int getBarColor(final ItemStack stack) {
        return ToolCharge.powered(stack) ? 0x38E9F0 : 0x8C619C;
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // Sneak-use on anything but the sword flips wide mode on the server, reports the new mode
        // in the action bar and puts the item on a 10-tick cooldown.
        if (player.isSecondaryUseActive() && this.kind != ToolKind.SWORD) {
            if (!level.isClientSide()) {
                ToolCharge.wide(stack, !ToolCharge.wide(stack));
                QuantumTools.message(player, QuantumTools.text(ToolCharge.wide(stack)
                        ? "wide" : "single"), true);
                player.getCooldowns().addCooldown(stack, 10);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        final Player player = context.getPlayer();
        final Level level = context.getLevel();
        final ItemStack stack = context.getItemInHand();
        if (player == null) return InteractionResult.PASS;

        // Sneak-clicking a quantum cell begins a held use; onUseTick then does the charging while
        // the player keeps sneaking and aiming at the cell.
        if (player.isSecondaryUseActive()
                && level.getBlockEntity(context.getClickedPos()) instanceof QuantumCellBlockEntity) {
            player.startUsingItem(context.getHand());
            return InteractionResult.SUCCESS;
        }
        // Any other sneak-click is treated as the mode toggle rather than a transform.
        if (player.isSecondaryUseActive()) {
            return this.use(level, player, context.getHand());
        }
        // Only stacks carrying a block transformer component can reshape blocks; the charge check
        // follows so an empty tool reports instead of acting.
        if (!stack.has(DataComponents.BLOCK_TRANSFORMER)) return InteractionResult.PASS;
        if (ToolCharge.energy(stack) < ToolCharge.TRANSFORM_COST) {
            if (!level.isClientSide()) {
                QuantumTools.message(player, QuantumTools.text("empty"), true);
            }
            return InteractionResult.FAIL;
        }
        // The clicked block is paid for only if the vanilla transform actually happened, and only
        // on the server.
        final InteractionResult result = super.useOn(context);
        if (!level.isClientSide() && result.consumesAction()) {
            ToolCharge.spend(stack, ToolCharge.TRANSFORM_COST);
            // Wide mode repeats the transform on the eight horizontal neighbours for hoes and
            // shovels. It pays 128 for each one that takes and stops when fewer than 128 remain,
            // so a full ring with the centre costs 9 × 128 = 1152.
            if (ToolCharge.wide(stack) && (this.kind == ToolKind.HOE || this.kind == ToolKind.SHOVEL)) {
                for (int x = -1; x <= 1; ++x) {
                    for (int z = -1; z <= 1; ++z) {
                        if (x == 0 && z == 0) continue;
                        if (ToolCharge.energy(stack) < ToolCharge.TRANSFORM_COST) return result;
                        final BlockPos at = context.getClickedPos().offset(x, 0, z);
                        // Neighbours in unloaded chunks, with block entities, or where the player
                        // may not build or use the item are skipped.
                        if (!level.hasChunkAt(at) || level.getBlockState(at).hasBlockEntity()
                                || !level.mayInteract(player, at)
                                || !player.mayUseItemAt(at, context.getClickedFace(), stack)) continue;
                        // The synthetic hit sits on the top surface of the neighbour and reuses
                        // the original face, so the transform sees the same kind of click.
                        final BlockHitResult hit = new BlockHitResult(
                                Vec3.atCenterOf(at).add(0, 0.5, 0),
                                context.getClickedFace(), at, false);
                        final InteractionResult next = super.useOn(new UseOnContext(
                                level, player, context.getHand(), stack, hit));
                        if (next.consumesAction()) ToolCharge.spend(stack, ToolCharge.TRANSFORM_COST);
                    }
                }
            }
        }
        return result;
    }

    @Override public int getUseDuration(final ItemStack stack, final LivingEntity user) {
        // Long enough that the use only ends when onUseTick stops it.
        return 72_000;
    }
    @Override public ItemUseAnimation getUseAnimation(final ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public void onUseTick(final Level level, final LivingEntity user, final ItemStack stack, final int remaining) {
        // Charging runs on the server only and ends as soon as the player stops sneaking.
        if (level.isClientSide() || !(user instanceof ServerPlayer player)) return;
        if (!player.isSecondaryUseActive()) { player.stopUsingItem(); return; }

        // Re-checks each tick, ignoring fluids, that the player still looks at a loaded quantum
        // cell.
        final BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK || !level.hasChunkAt(hit.getBlockPos())
                || !(level.getBlockEntity(hit.getBlockPos()) instanceof QuantumCellBlockEntity cell)) {
            player.stopUsingItem();
            return;
        }

        final long room = ToolCharge.CAPACITY - ToolCharge.energy(stack);
        // A full tool stops the use and says so, instead of asking the cell for zero.
        if (room == 0L) {
            QuantumTools.message(player, QuantumTools.text("full"), true);
            player.stopUsingItem();
            return;
        }
        // At most 2048 per tick is asked of the cell, so charging an empty tool takes at least 125
        // ticks; whatever the cell returns is added, and the setter clamps and refreshes.
        final long moved = cell.extractForHandheld(Math.min(2048L, room));
        if (moved > 0L) {
            ToolCharge.energy(stack, ToolCharge.energy(stack) + moved);
            // Flags the inventory as changed after the stack's charge component was rewritten.
            player.getInventory().setChanged();
        }
        // Progress message every 20 ticks of use.
        if (remaining % 20 == 0) {
            // The text says charging when the cell gave something this tick and waiting otherwise,
            // both with current and maximum charge.
            QuantumTools.message(player, moved > 0L ? QuantumTools.text("charging", ToolCharge.energy(stack), ToolCharge.CAPACITY)
                    : QuantumTools.text("waiting", ToolCharge.energy(stack), ToolCharge.CAPACITY), true);
        }
    }
}
