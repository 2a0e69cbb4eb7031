/*
 * Holds the autocrafting registrations as static fields, so they all register when the class is
 * first initialized, for example through the initialize call. Field order matters: the block must
 * be registered before its item and block entity type, which take it as an argument. It also
 * provides helpers that turn a CraftingPattern into an encoded pattern item and read the pattern
 * back from one.
 */
package pt.renrovel.crafting;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.RenroVel;

/**
 * Registers the pattern component, the pattern items, the assembler and the autocrafting menus.
 */
public final class Autocrafting {
    /**
     * Uses the same codec both for saving the component with the item and, with registry access,
     * for syncing it to clients.
     */
    public static final DataComponentType<CraftingPattern> PATTERN = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE,
            RenroVel.id("crafting_pattern"),
            DataComponentType.<CraftingPattern>builder()
                    .persistent(CraftingPattern.CODEC)
                    .networkSynchronized(ByteBufCodecs.fromCodecWithRegistries(CraftingPattern.CODEC))
                    .build()
    );
    /**
     * Blank patterns stack to 64; encoded patterns stack to 1, since each carries its own pattern
     * component.
     */
    public static final Item BLANK = item("blank_pattern", 64);
    public static final Item ENCODED = item("encoded_pattern", 1);
    /**
     * The block and its item share the id quantum_assembler.
     */
    private static final BlockItemId KEYS = BlockItemId.create(
            RenroVel.id("quantum_assembler"),
            RenroVel.id("quantum_assembler")
    );
    public static final AssemblerBlock BLOCK = Registry.register(
            BuiltInRegistries.BLOCK,
            KEYS.block(),
            new AssemblerBlock(BlockBehaviour.Properties.of()
                    .setId(KEYS.block())
                    .strength(3.5F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.IMMOVEABLE)
                    .lightLevel(state -> state.getValue(AssemblerBlock.ACTIVE) ? 8 : 0))
    );
    public static final Item BLOCK_ITEM = Registry.register(
            BuiltInRegistries.ITEM,
            KEYS.item(),
            new BlockItem(BLOCK, new Item.Properties()
                    .setId(KEYS.item())
                    .useBlockDescriptionPrefix()
                    .component(DataComponents.LORE, hint("quantum_assembler")))
    );
    public static final BlockEntityType<AssemblerBlockEntity> ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE,
            RenroVel.id("quantum_assembler"),
            FabricBlockEntityTypeBuilder.create(AssemblerBlockEntity::new, BLOCK).build()
    );
    /**
     * AssemblerMenu::new resolves to the two-argument constructor, so menus opened through this
     * type start without a machine.
     */
    public static final MenuType<AssemblerMenu> MENU = Registry.register(
            BuiltInRegistries.MENU,
            RenroVel.id("quantum_assembler"),
            new MenuType<>(AssemblerMenu::new, FeatureFlags.DEFAULT_FLAGS)
    );
    public static final MenuType<CraftingTerminalMenu> TERMINAL_MENU = Registry.register(
            BuiltInRegistries.MENU,
            RenroVel.id("crafting_terminal"),
            new MenuType<>(CraftingTerminalMenu::new, FeatureFlags.DEFAULT_FLAGS)
    );

    /**
     * Single translated hint line used as item lore.
     */
    private static ItemLore hint(String path) {
        // e.g. "blank_pattern" gives the key item.renrovel.blank_pattern.hint.
        return new ItemLore(List.of(Component.translatable("item.renrovel." + path + ".hint")));
    }

    /**
     * Registers a plain item with the given maximum stack size and a hint lore line keyed by its
     * path.
     */
    private static Item item(String path, int stack) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(path));
        return Registry.register(
                BuiltInRegistries.ITEM,
                key,
                new Item(new Item.Properties()
                        .setId(key)
                        .stacksTo(stack)
                        .component(DataComponents.LORE, hint(path)))
        );
    }

    public static ItemStack encoded(CraftingPattern pattern) {
        ItemStack stack = new ItemStack(ENCODED);
        // The pattern itself travels in this component; the name and lore set below are for
        // display only.
        stack.set(PATTERN, pattern);
        stack.set(
                DataComponents.CUSTOM_NAME,
                Component.translatable("gui.renrovel.crafting.pattern_name", pattern.result().getHoverName())
        );
        // For any kind other than "crafting", replaces the default hint lore with a line whose key
        // ends in the pattern's kind.
        if (!pattern.kind().equals("crafting")) {
            stack.set(
                    DataComponents.LORE,
                    new ItemLore(List.of(Component.translatable(
                            "gui.renrovel.nexus.pattern_hint",
                            Component.translatable("gui.renrovel.process." + pattern.kind())
                    )))
            );
        }
        return stack;
    }

    public static CraftingPattern pattern(ItemStack stack) {
        // Returns null for any item that is not an encoded pattern; the assembler's pattern slots
        // reject items for which this is null.
        return stack.is(ENCODED) ? stack.get(PATTERN) : null;
    }

    public static void initialize() {
        // Sets up the serverbound action payload and its handler.
        CraftingActionPayload.register();
        // Adds the assembler and blank patterns to the redstone blocks creative tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(out -> {
            out.accept(Autocrafting.BLOCK_ITEM);
            out.accept(BLANK);
        });
    }

    private Autocrafting() {
    }
}
