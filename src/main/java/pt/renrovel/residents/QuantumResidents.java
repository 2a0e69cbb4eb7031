/*
 * Registers the resident entity type and one spawn egg per ResidentJob, in enum order, when the
 * class initializes. Each egg carries entity data holding a QuantumJob string. When the egg spawns
 * a resident, QuantumResident.readAdditionalSaveData reads that string to set its job. initialize
 * registers the default attributes, and calling it also loads the class and performs these
 * registrations.
 */
package pt.renrovel.residents;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.TypedEntityData;

import pt.renrovel.RenroVel;

public final class QuantumResidents {
    private static final ResourceKey<EntityType<?>> KEY = ResourceKey.create(
            Registries.ENTITY_TYPE,
            RenroVel.id("quantum_resident")
    );

    /**
     * The hitbox is 0.6 wide and 1.95 tall, with the eyes at 1.65. Clients track the entity within
     * 10 chunks.
     */
    public static final EntityType<QuantumResident> TYPE = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            KEY,
            EntityType.Builder.of(QuantumResident::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.65F)
                    .clientTrackingRange(10)
                    .build(KEY)
    );

    /**
     * EGGS must stay below TYPE, because static fields initialize in textual order and eggs()
     * reads TYPE.
     */
    public static final List<Item> EGGS = eggs();

    private static List<Item> eggs() {
        ArrayList<Item> result = new ArrayList<>();
        for (ResidentJob job : ResidentJob.values()) {
            ResourceKey<Item> itemKey = ResourceKey.create(
                    Registries.ITEM,
                    RenroVel.id(job.id + "_spawn_egg")
            );
            CompoundTag tag = new CompoundTag();
            // This key matches the one QuantumResident reads from save data, so the egg sets the
            // resident's job.
            tag.putString("QuantumJob", job.id);
            Item.Properties properties = new Item.Properties()
                    .setId(itemKey)
                    .spawnEgg(TYPE)
                    .component(DataComponents.ENTITY_DATA, TypedEntityData.of(TYPE, tag));
            result.add(Registry.register(
                    BuiltInRegistries.ITEM,
                    itemKey,
                    new SpawnEggItem(properties)
            ));
        }
        // Callers receive an unmodifiable copy of the registered eggs.
        return List.copyOf(result);
    }

    public static void initialize() {
        FabricDefaultAttributeRegistry.register(TYPE, QuantumResident.attributes());
    }

    private QuantumResidents() {
    }
}
