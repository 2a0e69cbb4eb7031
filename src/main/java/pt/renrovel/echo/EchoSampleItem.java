/*
 * Defines a single-stack sample item that starts blank and records a mob's entity-type identifier
 * in a custom data component. Right-clicking a living mob with a blank sample writes that
 * identifier, and forType builds an already-recorded stack. resolve maps the stored identifier
 * back through the entity-type registry. getName and the tooltip use resolve to show the recorded
 * mob or to mark the sample as blank or missing.
 */
package pt.renrovel.echo;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import pt.renrovel.RenroVel;

/** A sample item that records a mob's entity type identifier directly. */
public final class EchoSampleItem extends Item {
    private static final Identifier ID = RenroVel.id("echo_sample");
    /**
     * Persistent and network-synced, so the recording survives saving and the client can build the
     * name and tooltip from it.
     */
    private static final DataComponentType<Identifier> ENTITY = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            RenroVel.id("echo_entity"), DataComponentType.<Identifier>builder()
                    .persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC).build());

    public static final EchoSampleItem ITEM = Registry.register(BuiltInRegistries.ITEM, ID,
            new EchoSampleItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, ID)).stacksTo(1)));

    private EchoSampleItem(Item.Properties properties) {
        super(properties);
    }

    /** Using a blank sample on a living mob records its type. */
    public static void initialize() {
        // The callback exists only after initialize has run.
        UseEntityCallback.EVENT.register((player, level, hand, entity, result) -> {
            ItemStack stack = player.getItemInHand(hand);
            // A sample that already carries an identifier passes, so a recording is never
            // overwritten; spectators also pass.
            if (!stack.is(ITEM) || stack.has(ENTITY) || player.isSpectator()) return InteractionResult.PASS;
            // Non-mobs, dead mobs and positions where the level refuses player interaction fall
            // through to other handlers.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || !level.mayInteract(player, mob.blockPosition()))
                return InteractionResult.PASS;
            // Only the server writes the component, and it reaches the client through the synced
            // component. Both sides return SUCCESS so the click is consumed.
            if (!level.isClientSide()) {
                stack.set(ENTITY, EntityType.getKey(mob.getType()));
                player.getInventory().setChanged();
            }
            return InteractionResult.SUCCESS;
        });
    }

    public static ItemStack forType(EntityType<?> type) {
        ItemStack stack = new ItemStack(ITEM);
        stack.set(ENTITY, EntityType.getKey(type));
        return stack;
    }

    static EntityType<?> resolve(ItemStack stack) {
        if (!stack.is(ITEM)) return null;
        Identifier key = stack.get(ENTITY);
        // An identifier not present in the entity-type registry resolves to null, just like a
        // blank sample.
        return key == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElse(null);
    }

    @Override
    public Component getName(ItemStack stack) {
        EntityType<?> type = resolve(stack);
        // Unresolved samples keep the item's default name.
        return type == null ? super.getName(stack)
                : Component.translatable("item.renrovel.echo_sample.recorded", type.getDescription());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // Three cases: blank when there is no component, missing when the identifier no longer
        // resolves, and bound otherwise.
        String key = !stack.has(ENTITY) ? "blank" : resolve(stack) == null ? "missing" : "bound";
        lines.accept(Component.translatable("item.renrovel.echo_sample." + key).withStyle(ChatFormatting.GRAY));
    }
}
