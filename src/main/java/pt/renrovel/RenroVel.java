/*
 * Registers the mod's core energy, storage and processing content (blocks, their items, block
 * entity types, menu types and tiered item variants) through static field initializers, then wires
 * runtime hooks in onInitialize. Block and item fields call private helpers that build block
 * properties, register the block and usually a matching item under one renrovel id, and return the
 * result so later fields can bind a block entity type or tier item to it. Java runs these
 * initializers top to bottom when the class loads, so any field that hands an earlier block to a
 * builder or helper must stay below that block. onInitialize then starts the feature classes,
 * exposes item storages to Fabric's transfer lookup, registers server networking and appends the
 * core items to the redstone creative tab.
 */
package pt.renrovel;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

import pt.renrovel.armor.QuantumArmor;
import pt.renrovel.assembly.AutoBuilder;
import pt.renrovel.assembly.StructuralParts;
import pt.renrovel.block.AdvancedGeneratorTopBlock;
import pt.renrovel.block.AdvancedGeneratorTopBlockEntity;
import pt.renrovel.block.CellPartBlock;
import pt.renrovel.block.CellPartBlockEntity;
import pt.renrovel.block.CombustionGeneratorBlock;
import pt.renrovel.block.CombustionGeneratorBlockEntity;
import pt.renrovel.block.InfusionCasingBlock;
import pt.renrovel.block.InfusionPartBlockEntity;
import pt.renrovel.block.InitialCellBlock;
import pt.renrovel.block.LegacyInfuserTopBlock;
import pt.renrovel.block.QuantumCableBlock;
import pt.renrovel.block.QuantumCellBlock;
import pt.renrovel.block.QuantumCellBlockEntity;
import pt.renrovel.block.QuantumControllerBlock;
import pt.renrovel.block.QuantumControllerBlockEntity;
import pt.renrovel.block.QuantumCrusherBlock;
import pt.renrovel.block.QuantumCrusherBlockEntity;
import pt.renrovel.block.QuantumCultivatorBlock;
import pt.renrovel.block.QuantumCultivatorBlockEntity;
import pt.renrovel.block.QuantumExporterBlock;
import pt.renrovel.block.QuantumExporterBlockEntity;
import pt.renrovel.block.QuantumFurnaceBlock;
import pt.renrovel.block.QuantumFurnaceBlockEntity;
import pt.renrovel.block.QuantumImporterBlock;
import pt.renrovel.block.QuantumImporterBlockEntity;
import pt.renrovel.block.QuantumInfuserBlock;
import pt.renrovel.block.QuantumInfuserBlockEntity;
import pt.renrovel.block.QuantumResonatorBlock;
import pt.renrovel.block.QuantumResonatorBlockEntity;
import pt.renrovel.block.QuantumStorageBlock;
import pt.renrovel.block.QuantumStorageBlockEntity;
import pt.renrovel.block.QuantumTerminalBlock;
import pt.renrovel.block.QuantumTerminalBlockEntity;
import pt.renrovel.block.StoragePartBlock;
import pt.renrovel.block.StoragePartBlockEntity;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.dimension.QuantumDimension;
import pt.renrovel.echo.EchoBlocks;
import pt.renrovel.enchanting.ChamberBlocks;
import pt.renrovel.energy.EquipmentCharging;
import pt.renrovel.fishing.FishingBlocks;
import pt.renrovel.fluid.MagmaMachines;
import pt.renrovel.fluid.QuantumFluids;
import pt.renrovel.fluid.ThermalMachines;
import pt.renrovel.forestry.ForestryBlocks;
import pt.renrovel.guide.GuideSystem;
import pt.renrovel.item.AdvancedConversionKitItem;
import pt.renrovel.item.AdvancedGeneratorBlockItem;
import pt.renrovel.item.AdvancedInfuserBlockItem;
import pt.renrovel.item.IndustrialConversionKitItem;
import pt.renrovel.item.IndustrialGeneratorBlockItem;
import pt.renrovel.item.QuantumStorageBlockItem;
import pt.renrovel.item.TieredCellBlockItem;
import pt.renrovel.item.TieredControllerBlockItem;
import pt.renrovel.item.TieredCrusherBlockItem;
import pt.renrovel.item.TieredCultivatorBlockItem;
import pt.renrovel.item.TieredFurnaceBlockItem;
import pt.renrovel.item.TieredStorageBlockItem;
import pt.renrovel.library.LibraryBlocks;
import pt.renrovel.lore.EndRifts;
import pt.renrovel.machine.BulkWorkBudget;
import pt.renrovel.machine.LeveledModules;
import pt.renrovel.machine.SampleExpansion;
import pt.renrovel.menu.CombustionGeneratorMenu;
import pt.renrovel.menu.QuantumCellMenu;
import pt.renrovel.menu.QuantumControllerMenu;
import pt.renrovel.menu.QuantumCrusherMenu;
import pt.renrovel.menu.QuantumCultivatorMenu;
import pt.renrovel.menu.QuantumExporterMenu;
import pt.renrovel.menu.QuantumFurnaceMenu;
import pt.renrovel.menu.QuantumImporterMenu;
import pt.renrovel.menu.QuantumInfuserMenu;
import pt.renrovel.menu.QuantumStorageMenu;
import pt.renrovel.menu.QuantumTerminalMenu;
import pt.renrovel.menu.StockPreview;
import pt.renrovel.mining.MiningBlocks;
import pt.renrovel.network.ExporterNetworking;
import pt.renrovel.network.MachineLinkSettingsMenu;
import pt.renrovel.network.TerminalNetworking;
import pt.renrovel.nexus.NexusBlocks;
import pt.renrovel.portable.PortableTerminals;
import pt.renrovel.ranch.RanchBlocks;
import pt.renrovel.recipe.QuantumProcessingRecipe;
import pt.renrovel.residents.QuantumResidents;
import pt.renrovel.stabilizer.StabilizerBlocks;
import pt.renrovel.stone.StoneMachines;
import pt.renrovel.teleporter.Teleporters;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.worldgen.BuildingBlocks;
import pt.renrovel.worldgen.RuinedLabs;

/**
 * Fabric creates one instance of this entrypoint, and creating it initializes the class first, so
 * every static registration below has already run when onInitialize begins.
 */
public final class RenroVel implements ModInitializer {
    /**
     * Namespace used by id(); the same word is also written literally inside the block.renrovel
     * description keys of the tier helpers, so renaming it means changing those strings too.
     */
    public static final String MOD_ID = "renrovel";

    /**
     * One id serves the resonator's block, item and block entity type; each sits in its own
     * registry, so reusing the path there causes no clash, while registering one id twice inside
     * the same registry fails.
     */
    private static final Identifier RESONATOR_ID = id("quantum_resonator");
    /**
     * The block key and item key are made from the same id; block() feeds the block registry and
     * Properties.setId, item() feeds the item registry.
     */
    private static final BlockItemId RESONATOR_KEYS = BlockItemId.create(RESONATOR_ID, RESONATOR_ID);
    /**
     * Must stay above QUANTUM_RESONATOR_ENTITY, which passes this block to the builder; moved
     * below it, the builder would read the field while it is still null.
     */
    public static final QuantumResonatorBlock QUANTUM_RESONATOR = registerResonator();
    /**
     * The tier items from registerResonatorTier place this same block, so industrial and advanced
     * resonators also get QuantumResonatorBlockEntity through this one type.
     */
    public static final BlockEntityType<QuantumResonatorBlockEntity> QUANTUM_RESONATOR_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    RESONATOR_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumResonatorBlockEntity::new, QUANTUM_RESONATOR).build());

    /**
     * Shared by the cell block, its tier-1 item, the cell block entity type and the cell menu,
     * each registered in a different registry.
     */
    private static final Identifier CELL_ID = id("quantum_cell");
    private static final BlockItemId CELL_KEYS = BlockItemId.create(CELL_ID, CELL_ID);
    /**
     * registerCell also registers the base item as tier 1; INDUSTRIAL_CELL and ADVANCED_CELL
     * further down place this same block with tiers 2 and 3.
     */
    public static final QuantumCellBlock QUANTUM_CELL = registerCell();
    /**
     * Separate blocks with their own ids; the boolean picks between a charge-driven light with a
     * loot table and the fixed-light creative setup.
     */
    public static final InitialCellBlock INITIAL_CELL = registerSingleCell("initial_cell", false);
    /**
     * Creative variant: constant light 6 and noLootTable, so breaking it yields no loot-table
     * drops.
     */
    public static final InitialCellBlock CREATIVE_CELL = registerSingleCell("creative_cell", true);
    /**
     * One block entity type covers three blocks, so QuantumCellBlockEntity is created for the
     * quantum, initial and creative cells alike; each of the three must already be registered
     * above, or the builder receives null.
     */
    public static final BlockEntityType<QuantumCellBlockEntity> QUANTUM_CELL_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    CELL_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumCellBlockEntity::new,
                            QUANTUM_CELL, INITIAL_CELL, CREATIVE_CELL).build());
    /**
     * registerCellTier reads QUANTUM_CELL, so these two fields must stay below it; tier 2 yields
     * industrial_cell and tier 3 advanced_cell.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_CELL = registerCellTier(2);
    public static final net.minecraft.world.item.Item ADVANCED_CELL = registerCellTier(3);
    /**
     * Both cell parts share CELL_PART_ENTITY just below, so the block entity class has to work for
     * either part.
     */
    public static final CellPartBlock CELL_CASING = registerCellPart("cell_casing");
    public static final CellPartBlock CELL_CAPACITOR = registerCellPart("cell_capacitor");
    /**
     * Registered as cell_part, an id that belongs to neither of the two blocks it serves.
     */
    public static final BlockEntityType<CellPartBlockEntity> CELL_PART_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    id("cell_part"),
                    FabricBlockEntityTypeBuilder.create(CellPartBlockEntity::new, CELL_CASING, CELL_CAPACITOR).build());
    /**
     * The only cell menu type here; unlike crusher, furnace and cultivator, no industrial or
     * advanced cell menu variants are registered.
     */
    public static final MenuType<QuantumCellMenu> QUANTUM_CELL_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    CELL_ID,
                    new MenuType<>(QuantumCellMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * No block entity type is registered for either cable block in this class.
     */
    private static final Identifier CABLE_ID = id("quantum_cable");
    private static final BlockItemId CABLE_KEYS = BlockItemId.create(CABLE_ID, CABLE_ID);
    /**
     * The regular cable uses the shared CABLE_KEYS, so block and item both carry the quantum_cable
     * id.
     */
    public static final QuantumCableBlock QUANTUM_CABLE = registerCable(CABLE_KEYS);
    /**
     * Same QuantumCableBlock class and helper as the regular cable, with keys built inline from
     * network_extender, so both share behavior and properties and differ only by id.
     */
    public static final QuantumCableBlock NETWORK_EXTENDER = registerCable(
            BlockItemId.create(id("network_extender"), id("network_extender")));

    private static final Identifier INFUSER_ID = id("quantum_infuser");
    private static final BlockItemId INFUSER_KEYS = BlockItemId.create(INFUSER_ID, INFUSER_ID);
    /**
     * Must precede QUANTUM_INFUSER_ENTITY and the two infuser tier items near the end, which all
     * reference this block.
     */
    public static final QuantumInfuserBlock QUANTUM_INFUSER = registerInfuser();
    /**
     * Attached only to QUANTUM_INFUSER; the infusion casing and coil get a separate type,
     * INFUSION_PART_ENTITY.
     */
    public static final BlockEntityType<QuantumInfuserBlockEntity> QUANTUM_INFUSER_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    INFUSER_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumInfuserBlockEntity::new, QUANTUM_INFUSER).build());
    /**
     * A plain Item with no extra behavior; registerCrystal builds it exactly as registerDust
     * builds the metal dusts.
     */
    public static final net.minecraft.world.item.Item QUANTUM_CRYSTAL = registerCrystal();
    /**
     * Made with the same helper as IRON_DUST and the other dusts, so it is an ordinary item with
     * default properties.
     */
    public static final net.minecraft.world.item.Item AMETHYST_MATRIX = registerDust("amethyst_matrix");
    /**
     * Three menu types share QuantumInfuserMenu but use different factories (new, industrial,
     * advanced), letting one menu class serve all three infuser tiers under three ids.
     */
    public static final MenuType<QuantumInfuserMenu> QUANTUM_INFUSER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    INFUSER_ID,
                    new MenuType<>(QuantumInfuserMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumInfuserMenu> INDUSTRIAL_INFUSER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("industrial_infuser"),
                    new MenuType<>(QuantumInfuserMenu::industrial, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumInfuserMenu> ADVANCED_INFUSER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("advanced_infuser"),
                    new MenuType<>(QuantumInfuserMenu::advanced, FeatureFlags.DEFAULT_FLAGS));

    private static final Identifier STORAGE_ID = id("quantum_storage");
    private static final BlockItemId STORAGE_KEYS = BlockItemId.create(STORAGE_ID, STORAGE_ID);
    /**
     * registerStorage leaves out requiresCorrectToolForDrops, which most blocks here set, so its
     * drops do not hinge on the tool used.
     */
    public static final QuantumStorageBlock QUANTUM_STORAGE = registerStorage();
    /**
     * Storage parts get their own type, STORAGE_PART_ENTITY, further down; this one is attached to
     * QUANTUM_STORAGE alone.
     */
    public static final BlockEntityType<QuantumStorageBlockEntity> QUANTUM_STORAGE_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    STORAGE_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumStorageBlockEntity::new, QUANTUM_STORAGE).build());
    public static final MenuType<QuantumStorageMenu> QUANTUM_STORAGE_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    STORAGE_ID,
                    new MenuType<>(QuantumStorageMenu::new, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Tier 2 gives industrial_storage and tier 3 data_center; both items place QUANTUM_STORAGE and
     * so must stay below it.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_STORAGE = registerStorageTier(2);
    public static final net.minecraft.world.item.Item DATA_CENTER = registerStorageTier(3);
    /**
     * The three data parts share STORAGE_PART_ENTITY, and onInitialize routes their item lookup to
     * the storage returned by base().
     */
    public static final StoragePartBlock DATA_CASING = registerDataPart("data_casing");
    public static final StoragePartBlock DATA_BANK = registerDataPart("data_bank");
    public static final StoragePartBlock DATA_COOLER = registerDataPart("data_cooler");
    /**
     * Registered as storage_part, which matches none of the three part ids.
     */
    public static final BlockEntityType<StoragePartBlockEntity> STORAGE_PART_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    id("storage_part"),
                    FabricBlockEntityTypeBuilder.create(StoragePartBlockEntity::new,
                            DATA_CASING, DATA_BANK, DATA_COOLER).build());

    private static final Identifier CONTROLLER_ID = id("quantum_controller");
    private static final BlockItemId CONTROLLER_KEYS = BlockItemId.create(CONTROLLER_ID, CONTROLLER_ID);
    /**
     * Must stay above QUANTUM_CONTROLLER_ENTITY and the controller tier items, which read this
     * field during class initialization.
     */
    public static final QuantumControllerBlock QUANTUM_CONTROLLER = registerController();
    public static final BlockEntityType<QuantumControllerBlockEntity> QUANTUM_CONTROLLER_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    CONTROLLER_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumControllerBlockEntity::new, QUANTUM_CONTROLLER).build());
    public static final MenuType<QuantumControllerMenu> QUANTUM_CONTROLLER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    CONTROLLER_ID,
                    new MenuType<>(QuantumControllerMenu::new, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Tier 2 gives industrial_controller, tier 3 advanced_controller; both place
     * QUANTUM_CONTROLLER, so placed tiers use the same block and block entity type.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_CONTROLLER = registerControllerTier(2);
    public static final net.minecraft.world.item.Item ADVANCED_CONTROLLER = registerControllerTier(3);

    private static final Identifier TERMINAL_ID = id("quantum_terminal");
    private static final BlockItemId TERMINAL_KEYS = BlockItemId.create(TERMINAL_ID, TERMINAL_ID);
    /**
     * The terminal has one tier only: no tier items or extra menu types are registered for it.
     */
    public static final QuantumTerminalBlock QUANTUM_TERMINAL = registerTerminal();
    public static final BlockEntityType<QuantumTerminalBlockEntity> QUANTUM_TERMINAL_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    TERMINAL_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumTerminalBlockEntity::new, QUANTUM_TERMINAL).build());
    public static final MenuType<QuantumTerminalMenu> QUANTUM_TERMINAL_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    TERMINAL_ID,
                    new MenuType<>(QuantumTerminalMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static final Identifier CULTIVATOR_ID = id("quantum_cultivator");
    private static final BlockItemId CULTIVATOR_KEYS = BlockItemId.create(CULTIVATOR_ID, CULTIVATOR_ID);
    /**
     * Must stay above QUANTUM_CULTIVATOR_ENTITY and the cultivator tier items below, which hand
     * this block to their builders.
     */
    public static final QuantumCultivatorBlock QUANTUM_CULTIVATOR = registerCultivator();
    public static final BlockEntityType<QuantumCultivatorBlockEntity> QUANTUM_CULTIVATOR_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    CULTIVATOR_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumCultivatorBlockEntity::new, QUANTUM_CULTIVATOR).build());
    /**
     * Base, industrial and advanced cultivator menus share QuantumCultivatorMenu and differ only
     * by factory and id.
     */
    public static final MenuType<QuantumCultivatorMenu> QUANTUM_CULTIVATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    CULTIVATOR_ID,
                    new MenuType<>(QuantumCultivatorMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumCultivatorMenu> INDUSTRIAL_CULTIVATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("industrial_cultivator"),
                    new MenuType<>(QuantumCultivatorMenu::industrial, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumCultivatorMenu> ADVANCED_CULTIVATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("advanced_cultivator"),
                    new MenuType<>(QuantumCultivatorMenu::advanced, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Placed below the menus but only depend on QUANTUM_CULTIVATOR; tier 2 gives
     * industrial_cultivator and tier 3 advanced_cultivator.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_CULTIVATOR = registerCultivatorTier(2);
    public static final net.minecraft.world.item.Item ADVANCED_CULTIVATOR = registerCultivatorTier(3);

    private static final Identifier IMPORTER_ID = id("quantum_importer");
    private static final BlockItemId IMPORTER_KEYS = BlockItemId.create(IMPORTER_ID, IMPORTER_ID);
    /**
     * Importer and exporter follow the same pattern: one block, one block entity type and one menu
     * each, all under the block's id.
     */
    public static final QuantumImporterBlock QUANTUM_IMPORTER = registerImporter();
    public static final BlockEntityType<QuantumImporterBlockEntity> QUANTUM_IMPORTER_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    IMPORTER_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumImporterBlockEntity::new, QUANTUM_IMPORTER).build());
    public static final MenuType<QuantumImporterMenu> QUANTUM_IMPORTER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    IMPORTER_ID,
                    new MenuType<>(QuantumImporterMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private static final Identifier EXPORTER_ID = id("quantum_exporter");
    private static final BlockItemId EXPORTER_KEYS = BlockItemId.create(EXPORTER_ID, EXPORTER_ID);
    /**
     * Registered like the importer, with the same light level of 6 while ACTIVE.
     */
    public static final QuantumExporterBlock QUANTUM_EXPORTER = registerExporter();
    public static final BlockEntityType<QuantumExporterBlockEntity> QUANTUM_EXPORTER_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    EXPORTER_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumExporterBlockEntity::new, QUANTUM_EXPORTER).build());
    public static final MenuType<QuantumExporterMenu> QUANTUM_EXPORTER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    EXPORTER_ID,
                    new MenuType<>(QuantumExporterMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Plain items made by registerDust, with no link to any block in this class.
     */
    public static final net.minecraft.world.item.Item IRON_DUST = registerDust("iron_dust");
    public static final net.minecraft.world.item.Item GOLD_DUST = registerDust("gold_dust");
    public static final net.minecraft.world.item.Item COPPER_DUST = registerDust("copper_dust");

    private static final Identifier CRUSHER_ID = id("quantum_crusher");
    private static final BlockItemId CRUSHER_KEYS = BlockItemId.create(CRUSHER_ID, CRUSHER_ID);
    /**
     * Must stay above QUANTUM_CRUSHER_ENTITY and the crusher tier items, which read it during
     * class initialization.
     */
    public static final QuantumCrusherBlock QUANTUM_CRUSHER = registerCrusher();
    public static final BlockEntityType<QuantumCrusherBlockEntity> QUANTUM_CRUSHER_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    CRUSHER_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumCrusherBlockEntity::new, QUANTUM_CRUSHER).build());
    /**
     * Base, industrial and advanced crusher menus share QuantumCrusherMenu and differ by factory
     * and id.
     */
    public static final MenuType<QuantumCrusherMenu> QUANTUM_CRUSHER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    CRUSHER_ID,
                    new MenuType<>(QuantumCrusherMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumCrusherMenu> INDUSTRIAL_CRUSHER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("industrial_crusher"),
                    new MenuType<>(QuantumCrusherMenu::industrial, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumCrusherMenu> ADVANCED_CRUSHER_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("advanced_crusher"),
                    new MenuType<>(QuantumCrusherMenu::advanced, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Tier 2 gives industrial_crusher and tier 3 advanced_crusher; both place QUANTUM_CRUSHER.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_CRUSHER = registerCrusherTier(2);
    public static final net.minecraft.world.item.Item ADVANCED_CRUSHER = registerCrusherTier(3);

    private static final Identifier FURNACE_ID = id("quantum_furnace");
    private static final BlockItemId FURNACE_KEYS = BlockItemId.create(FURNACE_ID, FURNACE_ID);
    /**
     * Must stay above QUANTUM_FURNACE_ENTITY and the furnace tier items that reference it.
     */
    public static final QuantumFurnaceBlock QUANTUM_FURNACE = registerFurnace();
    public static final BlockEntityType<QuantumFurnaceBlockEntity> QUANTUM_FURNACE_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    FURNACE_ID,
                    FabricBlockEntityTypeBuilder.create(QuantumFurnaceBlockEntity::new, QUANTUM_FURNACE).build());
    /**
     * Base, industrial and advanced furnace menus share QuantumFurnaceMenu and differ by factory
     * and id.
     */
    public static final MenuType<QuantumFurnaceMenu> QUANTUM_FURNACE_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    FURNACE_ID,
                    new MenuType<>(QuantumFurnaceMenu::new, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumFurnaceMenu> INDUSTRIAL_FURNACE_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("industrial_furnace"),
                    new MenuType<>(QuantumFurnaceMenu::industrial, FeatureFlags.DEFAULT_FLAGS));
    public static final MenuType<QuantumFurnaceMenu> ADVANCED_FURNACE_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("advanced_furnace"),
                    new MenuType<>(QuantumFurnaceMenu::advanced, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Tier 2 gives industrial_furnace and tier 3 advanced_furnace; both place QUANTUM_FURNACE.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_FURNACE = registerFurnaceTier(2);
    public static final net.minecraft.world.item.Item ADVANCED_FURNACE = registerFurnaceTier(3);

    /**
     * Module items come from registerModule, which caps each stack at one.
     */
    public static final net.minecraft.world.item.Item FERTILIZER_MODULE = registerModule("fertilizer_module");
    public static final net.minecraft.world.item.Item EFFICIENCY_MODULE = registerModule("efficiency_module");
    public static final net.minecraft.world.item.Item SPEED_MODULE = registerModule("speed_module");
    public static final net.minecraft.world.item.Item ENERGY_INPUT_MODULE = registerModule("energy_input_module");
    public static final net.minecraft.world.item.Item ENERGY_OUTPUT_MODULE = registerModule("energy_output_module");
    public static final net.minecraft.world.item.Item CAPACITY_MODULE = registerModule("capacity_module");
    /**
     * Registered like the other modules.
     */
    public static final net.minecraft.world.item.Item INFINITY_MODULE = registerModule("infinity_module");

    private static final Identifier COMBUSTION_ID = id("combustion_generator");
    private static final BlockItemId COMBUSTION_KEYS = BlockItemId.create(COMBUSTION_ID, COMBUSTION_ID);
    /**
     * Must stay above COMBUSTION_GENERATOR_ENTITY and both generator tier items, which place this
     * block.
     */
    public static final CombustionGeneratorBlock COMBUSTION_GENERATOR = registerCombustionGenerator();
    public static final BlockEntityType<CombustionGeneratorBlockEntity> COMBUSTION_GENERATOR_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    COMBUSTION_ID,
                    FabricBlockEntityTypeBuilder.create(CombustionGeneratorBlockEntity::new, COMBUSTION_GENERATOR).build());
    public static final MenuType<CombustionGeneratorMenu> COMBUSTION_GENERATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    COMBUSTION_ID,
                    new MenuType<>(CombustionGeneratorMenu::new, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Places COMBUSTION_GENERATOR itself, so an industrial generator in the world is the same
     * block and block entity type as the base one; the item class and display name are what
     * differ.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_COMBUSTION_GENERATOR = registerIndustrialGenerator();
    /**
     * Conversion kits stack to 16, unlike the single-stack modules and tier items.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_CONVERSION_KIT = registerIndustrialKit();

    /**
     * Same CombustionGeneratorMenu class as the base generator, opened through the industrial
     * factory.
     */
    public static final MenuType<CombustionGeneratorMenu> INDUSTRIAL_COMBUSTION_GENERATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("industrial_combustion_generator"),
                    new MenuType<>(CombustionGeneratorMenu::industrial, FeatureFlags.DEFAULT_FLAGS));

    /**
     * Block only: no item is registered for it, so it cannot be picked from the creative tab and
     * is not placed through its own item.
     */
    public static final AdvancedGeneratorTopBlock ADVANCED_GENERATOR_TOP = registerAdvancedTop();
    /**
     * Its fuel storage is exposed to item transfer in onInitialize, the same way as the base
     * generator's.
     */
    public static final BlockEntityType<AdvancedGeneratorTopBlockEntity> ADVANCED_GENERATOR_TOP_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    id("advanced_generator_top"),
                    FabricBlockEntityTypeBuilder.create(AdvancedGeneratorTopBlockEntity::new, ADVANCED_GENERATOR_TOP).build());

    /**
     * Like the industrial item, this places COMBUSTION_GENERATOR, not ADVANCED_GENERATOR_TOP.
     */
    public static final net.minecraft.world.item.Item ADVANCED_COMBUSTION_GENERATOR = registerAdvancedGenerator();
    public static final net.minecraft.world.item.Item ADVANCED_CONVERSION_KIT = registerAdvancedKit();

    /**
     * Same menu class again, through the advanced factory.
     */
    public static final MenuType<CombustionGeneratorMenu> ADVANCED_COMBUSTION_GENERATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("advanced_combustion_generator"),
                    new MenuType<>(CombustionGeneratorMenu::advanced, FeatureFlags.DEFAULT_FLAGS));

    /**
     * false gives industrial_resonator and true advanced_resonator; both place QUANTUM_RESONATOR,
     * which is registered near the top.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_RESONATOR = registerResonatorTier(false);
    public static final net.minecraft.world.item.Item ADVANCED_RESONATOR = registerResonatorTier(true);

    /**
     * Registered as advanced_infuser_top, with no item.
     */
    public static final LegacyInfuserTopBlock LEGACY_INFUSER_TOP = registerInfuserTop();
    /**
     * Casing and coil differ only by id; both are InfusionCasingBlock with light 5 while ACTIVE.
     */
    public static final InfusionCasingBlock INFUSION_CASING = registerInfusionPart("infusion_casing");
    public static final InfusionCasingBlock INFUSION_COIL = registerInfusionPart("infusion_coil");
    /**
     * The type id is advanced_infuser_top, the top block's id, although it also serves the casing
     * and coil; block entities are saved with their type id, so renaming it would leave already
     * placed ones unrecognized.
     */
    public static final BlockEntityType<InfusionPartBlockEntity> INFUSION_PART_ENTITY =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    id("advanced_infuser_top"),
                    FabricBlockEntityTypeBuilder.create(InfusionPartBlockEntity::new,
                            LEGACY_INFUSER_TOP, INFUSION_CASING, INFUSION_COIL).build());

    /**
     * false gives industrial_infuser, made with IndustrialGeneratorBlockItem; true gives
     * advanced_infuser, made with AdvancedInfuserBlockItem; both place QUANTUM_INFUSER.
     */
    public static final net.minecraft.world.item.Item INDUSTRIAL_INFUSER = registerInfuserTier(false);
    public static final net.minecraft.world.item.Item ADVANCED_INFUSER = registerInfuserTier(true);

    /**
     * Resonator menus reuse the CombustionGeneratorMenu class through its resonator factories; the
     * path is written out, yet it equals RESONATOR_ID's, which is allowed because this is the menu
     * registry.
     */
    public static final net.minecraft.world.inventory.MenuType<CombustionGeneratorMenu> QUANTUM_RESONATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("quantum_resonator"),
                    new net.minecraft.world.inventory.MenuType<>(CombustionGeneratorMenu::resonator, FeatureFlags.DEFAULT_FLAGS));
    /**
     * Industrial resonator menu, again a CombustionGeneratorMenu built through its own factory.
     */
    public static final net.minecraft.world.inventory.MenuType<CombustionGeneratorMenu> INDUSTRIAL_RESONATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("industrial_resonator"),
                    new net.minecraft.world.inventory.MenuType<>(CombustionGeneratorMenu::industrialResonator,
                            FeatureFlags.DEFAULT_FLAGS));
    /**
     * Advanced resonator menu, built the same way through the advancedResonator factory.
     */
    public static final net.minecraft.world.inventory.MenuType<CombustionGeneratorMenu> ADVANCED_RESONATOR_MENU =
            Registry.register(
                    BuiltInRegistries.MENU,
                    id("advanced_resonator"),
                    new net.minecraft.world.inventory.MenuType<>(CombustionGeneratorMenu::advancedResonator,
                            FeatureFlags.DEFAULT_FLAGS));

    /**
     * Every id is put under the renrovel namespace. An invalid path, such as one with
     * upper-case letters, makes Identifier throw during class loading.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    private static QuantumResonatorBlock registerResonator() {
        // strength(3.5F) sets hardness and blast resistance both to 3.5; IMMOVEABLE stops pistons
        // from moving the block; the light function gives 10 while ACTIVE is true and 0 otherwise,
        // and throws if the block's states lack ACTIVE.
        QuantumResonatorBlock block = new QuantumResonatorBlock(BlockBehaviour.Properties.of()
                .setId(RESONATOR_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumResonatorBlock.ACTIVE) ? 10 : 0));
        // The properties carry the same key the block is registered under, so the two stay in
        // step.
        Registry.register(BuiltInRegistries.BLOCK, RESONATOR_KEYS.block(), block);
        // useBlockDescriptionPrefix makes the item use the block's translation key, so one
        // language entry names both.
        Registry.register(
                BuiltInRegistries.ITEM,
                RESONATOR_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties().useBlockDescriptionPrefix()
                        .setId(RESONATOR_KEYS.item())));
        return block;
    }

    private static QuantumCellBlock registerCell() {
        // Light is twice the CHARGE value: charge 3 emits 6, charge 0 emits none.
        QuantumCellBlock block = new QuantumCellBlock(BlockBehaviour.Properties.of()
                .setId(CELL_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumCellBlock.CHARGE) * 2));
        Registry.register(BuiltInRegistries.BLOCK, CELL_KEYS.block(), block);
        // TieredCellBlockItem with tier 1 and a stack size of one; registerCellTier reuses this
        // class for tiers 2 and 3.
        Registry.register(
                BuiltInRegistries.ITEM,
                CELL_KEYS.item(),
                new TieredCellBlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(CELL_KEYS.item())
                        .stacksTo(1), 1));
        return block;
    }

    private static InitialCellBlock registerSingleCell(String name, boolean creative) {
        // Keys come from the name argument, so the two callers get initial_cell and creative_cell.
        BlockItemId key = BlockItemId.create(id(name), id(name));
        // Strength 3.0, below the 3.5 of the quantum cell; the non-creative light reads
        // QuantumCellBlock.CHARGE, so InitialCellBlock's states must define that property or
        // getValue throws.
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of().setId(key.block())
                .strength(3.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(s -> creative
                        ? 6
                        : s.getValue(QuantumCellBlock.CHARGE));
        // noLootTable has to be set on the builder before the constructor call below, since the
        // properties are handed to the block there.
        if (creative) {
            properties.noLootTable();
        }
        InitialCellBlock block = new InitialCellBlock(properties);
        Registry.register(BuiltInRegistries.BLOCK, key.block(), block);
        // A plain BlockItem stacking to one: these cells get no tier value.
        Registry.register(BuiltInRegistries.ITEM, key.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties().setId(key.item())
                        .useBlockDescriptionPrefix().stacksTo(1)));
        return block;
    }

    private static net.minecraft.world.item.Item registerCellTier(int tier) {
        // Only 3 maps to the advanced name; any other value gives industrial_cell, so callers pass
        // only 2 or 3, since a repeat of 2 would register industrial_cell twice.
        String name = tier == 3 ? "advanced_cell" : "industrial_cell";
        // Only an item key is built; the block for this item is QUANTUM_CELL, registered earlier
        // by registerCell.
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // No useBlockDescriptionPrefix or overrideDescription here, unlike the crusher, furnace
        // and cultivator tiers, so the name is not taken from a block.renrovel key.
        return Registry.register(BuiltInRegistries.ITEM, key, new TieredCellBlockItem(QUANTUM_CELL,
                new net.minecraft.world.item.Item.Properties().setId(key).stacksTo(1), tier));
    }

    private static CellPartBlock registerCellPart(String name) {
        BlockItemId key = BlockItemId.create(id(name), id(name));
        // Same strength and push reaction as the cell, with no light function.
        CellPartBlock block = new CellPartBlock(BlockBehaviour.Properties.of().setId(key.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .requiresCorrectToolForDrops()
                .pushReaction(PushReaction.IMMOVEABLE));
        Registry.register(BuiltInRegistries.BLOCK, key.block(), block);
        // Plain BlockItem with the block's translation key and the default stack size.
        Registry.register(BuiltInRegistries.ITEM, key.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties().setId(key.item())
                        .useBlockDescriptionPrefix()));
        return block;
    }

    private static QuantumCableBlock registerCable(BlockItemId keys) {
        // Softer than the machines at 1.5 and left out of the IMMOVEABLE push reaction and light
        // functions used by most blocks here.
        QuantumCableBlock block = new QuantumCableBlock(BlockBehaviour.Properties.of().setId(keys.block())
                .strength(1.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion());
        // Registered under keys passed in by the caller, so the same helper serves both cable
        // fields.
        Registry.register(BuiltInRegistries.BLOCK, keys.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                keys.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(keys.item())));
        return block;
    }

    private static QuantumInfuserBlock registerInfuser() {
        // Light 10 while ACTIVE, same rule as the resonator.
        QuantumInfuserBlock block = new QuantumInfuserBlock(BlockBehaviour.Properties.of()
                .setId(INFUSER_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumInfuserBlock.ACTIVE) ? 10 : 0));
        Registry.register(BuiltInRegistries.BLOCK, INFUSER_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                INFUSER_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(INFUSER_KEYS.item())));
        return block;
    }

    private static net.minecraft.world.item.Item registerCrystal() {
        // Builds an item key only; no block goes with it.
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(
                Registries.ITEM, id("quantum_crystal"));
        return Registry.register(BuiltInRegistries.ITEM, key,
                new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().setId(key)));
    }

    private static QuantumStorageBlock registerStorage() {
        // Strength 3.0 and light 6 while ACTIVE.
        QuantumStorageBlock block = new QuantumStorageBlock(BlockBehaviour.Properties.of()
                .setId(STORAGE_KEYS.block())
                .strength(3.0F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumStorageBlock.ACTIVE) ? 6 : 0));
        Registry.register(BuiltInRegistries.BLOCK, STORAGE_KEYS.block(), block);
        // QuantumStorageBlockItem in place of a plain BlockItem, with the block's translation key.
        Registry.register(
                BuiltInRegistries.ITEM,
                STORAGE_KEYS.item(),
                new QuantumStorageBlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(STORAGE_KEYS.item())));
        return block;
    }

    private static net.minecraft.world.item.Item registerStorageTier(int tier) {
        // Only 3 gives data_center; any other value gives industrial_storage.
        String name = tier == 3 ? "data_center" : "industrial_storage";
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // No stacksTo call, unlike the cell tiers, so the default stack size applies.
        return Registry.register(BuiltInRegistries.ITEM, key, new TieredStorageBlockItem(QUANTUM_STORAGE,
                new net.minecraft.world.item.Item.Properties().setId(key), tier));
    }

    private static StoragePartBlock registerDataPart(String name) {
        BlockItemId key = BlockItemId.create(id(name), id(name));
        // Same properties as the cell parts: strength 3.5, immovable, no light.
        StoragePartBlock block = new StoragePartBlock(BlockBehaviour.Properties.of().setId(key.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .requiresCorrectToolForDrops()
                .pushReaction(PushReaction.IMMOVEABLE));
        Registry.register(BuiltInRegistries.BLOCK, key.block(), block);
        Registry.register(BuiltInRegistries.ITEM, key.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties().setId(key.item())
                        .useBlockDescriptionPrefix()));
        return block;
    }

    private static QuantumControllerBlock registerController() {
        // Light 8 while ACTIVE.
        QuantumControllerBlock block = new QuantumControllerBlock(BlockBehaviour.Properties.of()
                .setId(CONTROLLER_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumControllerBlock.ACTIVE) ? 8 : 0));
        Registry.register(BuiltInRegistries.BLOCK, CONTROLLER_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                CONTROLLER_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(CONTROLLER_KEYS.item())));
        return block;
    }

    private static net.minecraft.world.item.Item registerControllerTier(int tier) {
        // Only 3 gives advanced_controller; any other value gives industrial_controller.
        String name = tier == 3 ? "advanced_controller" : "industrial_controller";
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // tier goes to TieredControllerBlockItem as-is; no stack limit or description override is
        // set.
        return Registry.register(BuiltInRegistries.ITEM, key, new TieredControllerBlockItem(QUANTUM_CONTROLLER,
                new net.minecraft.world.item.Item.Properties().setId(key), tier));
    }

    private static QuantumTerminalBlock registerTerminal() {
        // Light 8 while ACTIVE, like the controller.
        QuantumTerminalBlock block = new QuantumTerminalBlock(BlockBehaviour.Properties.of()
                .setId(TERMINAL_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumTerminalBlock.ACTIVE) ? 8 : 0));
        Registry.register(BuiltInRegistries.BLOCK, TERMINAL_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                TERMINAL_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(TERMINAL_KEYS.item())));
        return block;
    }

    private static QuantumCultivatorBlock registerCultivator() {
        // Light 8 while ACTIVE.
        QuantumCultivatorBlock block = new QuantumCultivatorBlock(BlockBehaviour.Properties.of()
                .setId(CULTIVATOR_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumCultivatorBlock.ACTIVE) ? 8 : 0));
        Registry.register(BuiltInRegistries.BLOCK, CULTIVATOR_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                CULTIVATOR_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(CULTIVATOR_KEYS.item())));
        return block;
    }

    private static QuantumImporterBlock registerImporter() {
        // Light 6 while ACTIVE.
        QuantumImporterBlock block = new QuantumImporterBlock(BlockBehaviour.Properties.of()
                .setId(IMPORTER_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumImporterBlock.ACTIVE) ? 6 : 0));
        Registry.register(BuiltInRegistries.BLOCK, IMPORTER_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                IMPORTER_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(IMPORTER_KEYS.item())));
        return block;
    }

    private static QuantumExporterBlock registerExporter() {
        // Light 6 while ACTIVE, matching the importer.
        QuantumExporterBlock block = new QuantumExporterBlock(BlockBehaviour.Properties.of()
                .setId(EXPORTER_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumExporterBlock.ACTIVE) ? 6 : 0));
        Registry.register(BuiltInRegistries.BLOCK, EXPORTER_KEYS.block(), block);
        Registry.register(BuiltInRegistries.ITEM, EXPORTER_KEYS.item(), new BlockItem(block,
                new net.minecraft.world.item.Item.Properties().useBlockDescriptionPrefix()
                        .setId(EXPORTER_KEYS.item())));
        return block;
    }

    private static QuantumCrusherBlock registerCrusher() {
        // Light 10 while ACTIVE.
        QuantumCrusherBlock block = new QuantumCrusherBlock(BlockBehaviour.Properties.of()
                .setId(CRUSHER_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumCrusherBlock.ACTIVE) ? 10 : 0));
        Registry.register(BuiltInRegistries.BLOCK, CRUSHER_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                CRUSHER_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(CRUSHER_KEYS.item())));
        return block;
    }

    /**
     * The name follows the same 3-versus-other rule as the cell tiers. The description key points
     * to block.renrovel.<name>, so the language file needs an entry under the block prefix
     * for each tier.
     */
    private static net.minecraft.world.item.Item registerCrusherTier(int tier) {
        String name = tier == 3 ? "advanced_crusher" : "industrial_crusher";
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // tier is handed to TieredCrusherBlockItem as-is, so the numeric tier, not the name, is
        // what the item carries.
        return Registry.register(BuiltInRegistries.ITEM, key, new TieredCrusherBlockItem(QUANTUM_CRUSHER,
                new net.minecraft.world.item.Item.Properties().setId(key)
                        .overrideDescription("block.renrovel." + name), tier));
    }

    /**
     * Same rule as the crusher tier: the item places QUANTUM_FURNACE, and its display name comes
     * from the block.renrovel.<name> key.
     */
    private static net.minecraft.world.item.Item registerFurnaceTier(int tier) {
        String name = tier == 3 ? "advanced_furnace" : "industrial_furnace";
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // tier goes to TieredFurnaceBlockItem unchanged.
        return Registry.register(BuiltInRegistries.ITEM, key, new TieredFurnaceBlockItem(QUANTUM_FURNACE,
                new net.minecraft.world.item.Item.Properties().setId(key)
                        .overrideDescription("block.renrovel." + name), tier));
    }

    /**
     * Same rule as the crusher tier: the item places QUANTUM_CULTIVATOR, and its display name
     * comes from the block.renrovel.<name> key.
     */
    private static net.minecraft.world.item.Item registerCultivatorTier(int tier) {
        String name = tier == 3 ? "advanced_cultivator" : "industrial_cultivator";
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // tier goes to TieredCultivatorBlockItem unchanged.
        return Registry.register(BuiltInRegistries.ITEM, key, new TieredCultivatorBlockItem(QUANTUM_CULTIVATOR,
                new net.minecraft.world.item.Item.Properties().setId(key)
                        .overrideDescription("block.renrovel." + name), tier));
    }

    private static QuantumFurnaceBlock registerFurnace() {
        // Light 10 while ACTIVE, like the crusher.
        QuantumFurnaceBlock block = new QuantumFurnaceBlock(BlockBehaviour.Properties.of()
                .setId(FURNACE_KEYS.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(QuantumFurnaceBlock.ACTIVE) ? 10 : 0));
        Registry.register(BuiltInRegistries.BLOCK, FURNACE_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                FURNACE_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(FURNACE_KEYS.item())));
        return block;
    }

    private static CombustionGeneratorBlock registerCombustionGenerator() {
        // Strength 3.0 and light 7 while ACTIVE.
        CombustionGeneratorBlock block = new CombustionGeneratorBlock(BlockBehaviour.Properties.of()
                .setId(COMBUSTION_KEYS.block())
                .strength(3.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(CombustionGeneratorBlock.ACTIVE) ? 7 : 0));
        Registry.register(BuiltInRegistries.BLOCK, COMBUSTION_KEYS.block(), block);
        Registry.register(
                BuiltInRegistries.ITEM,
                COMBUSTION_KEYS.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(COMBUSTION_KEYS.item())));
        return block;
    }

    private static net.minecraft.world.item.Item registerModule(String path) {
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(path));
        // Every module made here stacks to one.
        return Registry.register(BuiltInRegistries.ITEM, key, new net.minecraft.world.item.Item(
                new net.minecraft.world.item.Item.Properties().setId(key).stacksTo(1)));
    }

    private static net.minecraft.world.item.Item registerIndustrialGenerator() {
        ResourceKey<net.minecraft.world.item.Item> key =
                ResourceKey.create(Registries.ITEM, id("industrial_combustion_generator"));
        // The name comes from block.renrovel.industrial_combustion_generator even though the item
        // places COMBUSTION_GENERATOR.
        return Registry.register(BuiltInRegistries.ITEM, key,
                new IndustrialGeneratorBlockItem(COMBUSTION_GENERATOR,
                        new net.minecraft.world.item.Item.Properties()
                                .setId(key)
                                .overrideDescription("block.renrovel.industrial_combustion_generator")));
    }

    private static net.minecraft.world.item.Item registerIndustrialKit() {
        ResourceKey<net.minecraft.world.item.Item> key =
                ResourceKey.create(Registries.ITEM, id("industrial_conversion_kit"));
        // IndustrialConversionKitItem gets no block; it stacks to 16.
        return Registry.register(BuiltInRegistries.ITEM, key,
                new IndustrialConversionKitItem(new net.minecraft.world.item.Item.Properties()
                        .setId(key).stacksTo(16)));
    }

    private static AdvancedGeneratorTopBlock registerAdvancedTop() {
        ResourceKey<net.minecraft.world.level.block.Block> key =
                ResourceKey.create(Registries.BLOCK, id("advanced_generator_top"));
        // Strength 3.0 and light 10 while ACTIVE; built like the other machine blocks, minus the
        // item.
        AdvancedGeneratorTopBlock block = new AdvancedGeneratorTopBlock(BlockBehaviour.Properties.of()
                .setId(key)
                .strength(3.0F)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(AdvancedGeneratorTopBlock.ACTIVE) ? 10 : 0));
        // Registry.register returns the value it was given, so the registered block is what ends
        // up in ADVANCED_GENERATOR_TOP.
        return Registry.register(BuiltInRegistries.BLOCK, key, block);
    }

    private static net.minecraft.world.item.Item registerAdvancedGenerator() {
        ResourceKey<net.minecraft.world.item.Item> key =
                ResourceKey.create(Registries.ITEM, id("advanced_combustion_generator"));
        // Places COMBUSTION_GENERATOR, named from block.renrovel.advanced_combustion_generator.
        return Registry.register(BuiltInRegistries.ITEM, key,
                new AdvancedGeneratorBlockItem(COMBUSTION_GENERATOR,
                        new net.minecraft.world.item.Item.Properties()
                                .setId(key)
                                .overrideDescription("block.renrovel.advanced_combustion_generator")));
    }

    private static net.minecraft.world.item.Item registerAdvancedKit() {
        ResourceKey<net.minecraft.world.item.Item> key =
                ResourceKey.create(Registries.ITEM, id("advanced_conversion_kit"));
        // Stacks to 16, like the industrial kit.
        return Registry.register(BuiltInRegistries.ITEM, key, new AdvancedConversionKitItem(
                new net.minecraft.world.item.Item.Properties().setId(key).stacksTo(16)));
    }

    private static net.minecraft.world.item.Item registerResonatorTier(boolean advanced) {
        String name = advanced ? "advanced_resonator" : "industrial_resonator";
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        // The description key is block.renrovel. plus the chosen name, e.g.
        // block.renrovel.industrial_resonator for false.
        net.minecraft.world.item.Item.Properties properties = new net.minecraft.world.item.Item.Properties()
                .setId(key).overrideDescription("block.renrovel." + name);
        // The generator item classes are reused here with QUANTUM_RESONATOR as the placed block;
        // the advanced flag alone picks which class.
        net.minecraft.world.item.BlockItem item = advanced
                ? new AdvancedGeneratorBlockItem(QUANTUM_RESONATOR, properties)
                : new IndustrialGeneratorBlockItem(QUANTUM_RESONATOR, properties);
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    private static LegacyInfuserTopBlock registerInfuserTop() {
        ResourceKey<net.minecraft.world.level.block.Block> key =
                ResourceKey.create(Registries.BLOCK, id("advanced_infuser_top"));
        // Block only, no item; the id advanced_infuser_top is also used by INFUSION_PART_ENTITY in
        // the block entity registry.
        return Registry.register(BuiltInRegistries.BLOCK, key,
                new LegacyInfuserTopBlock(BlockBehaviour.Properties.of().setId(key)
                        .strength(3.5F).sound(SoundType.METAL).noOcclusion().requiresCorrectToolForDrops()
                        .pushReaction(PushReaction.IMMOVEABLE)
                        .lightLevel(s -> s.getValue(LegacyInfuserTopBlock.ACTIVE) ? 10 : 0)));
    }

    private static InfusionCasingBlock registerInfusionPart(String name) {
        BlockItemId key = BlockItemId.create(id(name), id(name));
        // Light 5 while ACTIVE, the lowest machine light set in this class.
        InfusionCasingBlock block = new InfusionCasingBlock(BlockBehaviour.Properties.of().setId(key.block())
                .strength(3.5F)
                .sound(SoundType.METAL)
                .noOcclusion()
                .requiresCorrectToolForDrops()
                .pushReaction(PushReaction.IMMOVEABLE)
                .lightLevel(state -> state.getValue(InfusionCasingBlock.ACTIVE) ? 5 : 0));
        Registry.register(BuiltInRegistries.BLOCK, key.block(), block);
        // Plain BlockItem, so casing and coil appear in the creative tab as ordinary blocks.
        Registry.register(BuiltInRegistries.ITEM, key.item(),
                new BlockItem(block, new net.minecraft.world.item.Item.Properties().setId(key.item())
                        .useBlockDescriptionPrefix()));
        return block;
    }

    private static net.minecraft.world.item.Item registerInfuserTier(boolean advanced) {
        String name = advanced ? "advanced_infuser" : "industrial_infuser";
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(Registries.ITEM, id(name));
        net.minecraft.world.item.Item.Properties properties = new net.minecraft.world.item.Item.Properties()
                .setId(key).overrideDescription("block.renrovel." + name);
        // true gives an AdvancedInfuserBlockItem, false an IndustrialGeneratorBlockItem; both
        // place QUANTUM_INFUSER with the block.renrovel description key.
        return Registry.register(BuiltInRegistries.ITEM, key, advanced
                ? new AdvancedInfuserBlockItem(QUANTUM_INFUSER, properties)
                : new IndustrialGeneratorBlockItem(QUANTUM_INFUSER, properties));
    }

    private static net.minecraft.world.item.Item registerDust(String path) {
        ResourceKey<net.minecraft.world.item.Item> key = ResourceKey.create(
                Registries.ITEM, id(path));
        // Default properties apart from the id: normal stack size, no extra behavior.
        return Registry.register(BuiltInRegistries.ITEM, key,
                new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().setId(key)));
    }

    @Override
    public void onInitialize() {
        // Feature classes start in this order; one that reads another's registrations has to stay
        // below it.
        QuantumFluids.initialize();
        // Can rely on QUANTUM_CELL_ENTITY being registered, since class initialization finished
        // before this method runs.
        QuantumCellBlockEntity.registerEnergyPorts();
        QuantumProcessingRecipe.initialize();
        ThermalMachines.initialize();
        StabilizerBlocks.initialize();
        Autocrafting.initialize();
        NexusBlocks.initialize();
        LibraryBlocks.initialize();
        ChamberBlocks.initialize();
        AutoBuilder.initialize();
        ForestryBlocks.initialize();
        MiningBlocks.initialize();
        EchoBlocks.initialize();
        RanchBlocks.initialize();
        FishingBlocks.initialize();
        SampleExpansion.initialize();
        LeveledModules.initialize();
        PortableTerminals.initialize();
        StoneMachines.initialize();
        MagmaMachines.initialize();
        QuantumTools.initialize();
        QuantumArmor.initialize();
        EquipmentCharging.initialize();
        BuildingBlocks.initialize();
        RuinedLabs.initialize();
        QuantumDimension.initialize();
        Teleporters.initialize();
        EndRifts.initialize();
        QuantumResidents.initialize();
        // Calls BulkWorkBudget.clear each time a server stops, so whatever it holds does not carry
        // into another server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> BulkWorkBudget.clear());
        GuideSystem.initialize();
        MachineLinkSettingsMenu.initialize();
        // The direction is ignored, so every face of the resonator exposes the same storage
        // returned by fuelStorage().
        ItemStorage.SIDED.registerForBlockEntity(
                (entity, direction) -> entity.fuelStorage(), QUANTUM_RESONATOR_ENTITY);
        // Same side-independent fuel storage for the base generator entity, which industrial and
        // advanced generators share.
        ItemStorage.SIDED.registerForBlockEntity(
                (entity, direction) -> entity.fuelStorage(), COMBUSTION_GENERATOR_ENTITY);
        // The top block of the advanced generator exposes its own fuelStorage() the same way.
        ItemStorage.SIDED.registerForBlockEntity(
                (entity, direction) -> entity.fuelStorage(), ADVANCED_GENERATOR_TOP_ENTITY);
        // Here the direction is passed on, so itemStorage can answer differently per face.
        ItemStorage.SIDED.registerForBlockEntity(
                (entity, direction) -> entity.itemStorage(direction), QUANTUM_STORAGE_ENTITY);
        // A data part forwards to the storage returned by base(); with no base it returns
        // Storage.empty(), a storage that holds and accepts nothing, instead of null.
        ItemStorage.SIDED.registerForBlockEntity(
                (part, direction) -> {
                    QuantumStorageBlockEntity root = part.base();
                    return root == null ? net.fabricmc.fabric.api.transfer.v1.storage.Storage.empty()
                            : root.itemStorage(direction);
                }, STORAGE_PART_ENTITY);
        // Registered after the storage lookups; these calls take no arguments and run once per
        // start.
        TerminalNetworking.registerServer();
        StockPreview.initialize();
        ExporterNetworking.registerServer();

        // Appends to the vanilla redstone tab in the listed order, which is the order shown in the
        // tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(output -> {
            output.accept(COMBUSTION_GENERATOR.asItem());
            output.accept(INDUSTRIAL_COMBUSTION_GENERATOR);
            output.accept(INDUSTRIAL_CONVERSION_KIT);
            output.accept(ADVANCED_COMBUSTION_GENERATOR);
            output.accept(ADVANCED_CONVERSION_KIT);
            output.accept(EFFICIENCY_MODULE);
            output.accept(FERTILIZER_MODULE);
            output.accept(SPEED_MODULE);
            output.accept(CAPACITY_MODULE);
            output.accept(QUANTUM_RESONATOR.asItem());
            output.accept(INDUSTRIAL_RESONATOR);
            output.accept(ADVANCED_RESONATOR);
            // Blocks are passed straight in because accept takes any ItemLike, which gives the
            // same result as calling asItem().
            output.accept(INITIAL_CELL);
            output.accept(CREATIVE_CELL);
            output.accept(QUANTUM_CELL.asItem());
            // Tier items are already Item fields, so they need no asItem().
            output.accept(INDUSTRIAL_CELL);
            output.accept(ADVANCED_CELL);
            output.accept(CELL_CASING);
            output.accept(CELL_CAPACITOR);
            output.accept(ENERGY_INPUT_MODULE);
            output.accept(ENERGY_OUTPUT_MODULE);
            output.accept(QUANTUM_CABLE.asItem());
            output.accept(NETWORK_EXTENDER.asItem());
            output.accept(QUANTUM_INFUSER.asItem());
            output.accept(INDUSTRIAL_INFUSER);
            output.accept(ADVANCED_INFUSER);
            output.accept(INFUSION_CASING.asItem());
            output.accept(INFUSION_COIL.asItem());
            output.accept(QUANTUM_CRYSTAL);
            output.accept(AMETHYST_MATRIX);
            output.accept(QUANTUM_STORAGE.asItem());
            output.accept(INDUSTRIAL_STORAGE);
            output.accept(DATA_CENTER);
            output.accept(DATA_CASING);
            output.accept(DATA_BANK);
            output.accept(DATA_COOLER);
            output.accept(QUANTUM_CONTROLLER.asItem());
            output.accept(INDUSTRIAL_CONTROLLER);
            output.accept(ADVANCED_CONTROLLER);
            output.accept(QUANTUM_TERMINAL.asItem());
            output.accept(QUANTUM_CULTIVATOR.asItem());
            output.accept(INDUSTRIAL_CULTIVATOR);
            output.accept(ADVANCED_CULTIVATOR);
            output.accept(QUANTUM_IMPORTER.asItem());
            output.accept(QUANTUM_EXPORTER.asItem());
            output.accept(QUANTUM_CRUSHER.asItem());
            output.accept(INDUSTRIAL_CRUSHER);
            output.accept(ADVANCED_CRUSHER);
            output.accept(QUANTUM_FURNACE.asItem());
            output.accept(INDUSTRIAL_FURNACE);
            output.accept(ADVANCED_FURNACE);
            output.accept(IRON_DUST);
            output.accept(GOLD_DUST);
            output.accept(COPPER_DUST);
        });
        // Runs after the creative tab listener is registered; the listener itself fires later,
        // when the tab's contents are built.
        StructuralParts.initialize();
        // ModCreativeTab is used with no import, so it lives in this same package.
        ModCreativeTab.initialize();
    }
}
