/*
 * Client-side tests. The first opens every menu the mod registers, through a powered storage
 * network, items and every placed mod block. clickAround checks each screen, then clicks a grid
 * over it until a server-side change shows. The second builds every block entity renderer, entity
 * renderer and armour renderer, reads the visor HUD text, compares item tooltips and resolves the
 * encoded pattern's model type. The third clicks the data center's grid with a carried stack. The
 * opened and acted sets fill across all clickAround calls in a test, including the nested calls
 * for menus reached from another menu.
 */
package pt.renrovel.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ArmorRenderer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import pt.renrovel.block.QuantumStorageBlock;
import pt.renrovel.block.StorageStructure;
import pt.renrovel.crafting.Autocrafting;
import pt.renrovel.machine.StorageMultiblockLayout;
import net.minecraft.world.inventory.ContainerInput;
import pt.renrovel.crafting.CraftingPattern;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.armor.QuantumArmor;
import pt.renrovel.armor.ExoPowerLink;
import pt.renrovel.armor.ArmorData;
import pt.renrovel.armor.ArmorActionPayload;
import net.minecraft.client.gui.Font;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import pt.renrovel.guide.GuideSystem;
import pt.renrovel.lore.IncursionEvents;
import pt.renrovel.menu.QuantumTerminalMenu;
import pt.renrovel.portable.PortableTerminals;

class ClientJobTest extends ModTest {
    /**
     * opened collects the menu types whose screen appeared; acted collects those where a click
     * changed something on the server side.
     */
    private final Set<MenuType<?>> opened = new HashSet<>(), acted = new HashSet<>();
    /**
     * Set only by the synchronizer that clickAround installs, and cleared before each scan.
     */
    private boolean sent;

    /** Every menu type the mod registers opens its screen, and a click on it changes the server side. */
    @Test
    void everyMenuOpensItsScreenAndAClickReachesTheServerMenu() {
        // A powered network whose terminal opens, and from it the crafting terminal; then a portable
        // terminal bound to it, its configuration while unbound, the guide book and the armour console.
        BlockPos o = origin().offset(0, 0, -16);
        // A 6 by 4 dirt floor under the network so every placed block has support.
        for (int x = -1; x < 5; x++) for (int z = -1; z < 3; z++) level.setBlock(o.offset(x, -1, z), Blocks.DIRT.defaultBlockState(), 3);
        player.setPos(o.getX() + 0.5, o.getY(), o.getZ() + 3.5);
        place(RenroVel.CREATIVE_CELL.asItem(), o);
        // Cables run east from the cell at 1 to 3; the controller and storage sit south of the
        // second and third cable, and the terminal south of the last.
        for (int x = 1; x <= 3; x++) place(RenroVel.QUANTUM_CABLE.asItem(), o.east(x));
        place(RenroVel.QUANTUM_CONTROLLER.asItem(), o.east().south());
        place(RenroVel.QUANTUM_STORAGE.asItem(), o.east(2).south());
        BlockPos terminal = o.east(3).south();
        place(RenroVel.QUANTUM_TERMINAL.asItem(), terminal);
        // Twenty-five ticks give the network time to come up before the terminal is used.
        tick(25);
        use(ItemStack.EMPTY, terminal, Direction.UP);
        // The SHIFT_LEFT button is pressed on the terminal first, so the scan that follows runs in
        // the view it leads to.
        player.containerMenu.clickMenuButton(player, QuantumTerminalMenu.SHIFT_LEFT);
        clickAround(level.getBlockEntity(terminal), "crafting terminal");
        ItemStack portable = new ItemStack(PortableTerminals.ITEM);
        player.setShiftKeyDown(true);
        // Using the portable terminal on the terminal while sneaking binds it; the bound stack is
        // used twice below and a fresh, unbound one once.
        use(portable, terminal, Direction.UP);
        player.setShiftKeyDown(false);
        for (ItemStack stack : List.of(portable, portable, new ItemStack(PortableTerminals.ITEM), new ItemStack(GuideSystem.BOOK), new ItemStack(QuantumArmor.CHEST))) {
            // Sneaking is on only for the chest piece, whose sneak-use opens the console; the
            // other items are used upright.
            player.setShiftKeyDown(stack.is(QuantumArmor.CHEST));
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            player.gameMode.useItem(player, level, stack, InteractionHand.MAIN_HAND);
            tick(5);
            // On the second pass with the bound portable its menu is already in opened, so
            // SHIFT_LEFT moves it on before scanning.
            if (stack == portable && opened.contains(PortableTerminals.MENU)) player.containerMenu.clickMenuButton(player, QuantumTerminalMenu.SHIFT_LEFT);
            clickAround(null, stack.getItem().toString());
        }
        player.setShiftKeyDown(false);
        IncursionEvents.award(player, "lore/portal_dossier");
        int i = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem) || !BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("renrovel")) continue;
            // Mod block items are laid out 20 to a row, 4 blocks apart: the 23rd item (i = 23)
            // goes to offset x 12, z 4.
            BlockPos p = origin().offset(i % 20 * 4, 0, i / 20 * 4); i++;
            level.setBlock(p.below(), Blocks.DIRT.defaultBlockState(), 3);
            player.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 2.5);
            place(item, p);
            // Each block is used with an empty hand, and its block entity, if any, is passed on so
            // a data change counts as an effect.
            use(ItemStack.EMPTY, p, Direction.UP);
            clickAround(level.getBlockEntity(p), BuiltInRegistries.ITEM.getKey(item).toString());
        }
        Set<String> missing = new TreeSet<>(), idle = new TreeSet<>();
        for (MenuType<?> type : BuiltInRegistries.MENU) {
            String id = BuiltInRegistries.MENU.getKey(type).toString();
            if (!id.startsWith("renrovel:")) continue;
            // A type never opened is missing; a type opened but never changed by a click is idle.
            if (!opened.contains(type)) missing.add(id); else if (!acted.contains(type)) idle.add(id);
        }
        assertEquals(Set.of(), missing, "not opened");
        // The cell's screen only shows; the chamber's controls need its built multiblock (MultiblockJobTest).
        assertEquals(Set.of("renrovel:quantum_cell", "renrovel:quantum_enchantment_chamber"), idle, "no click acted");
    }

    /** The open menu's screen extracts a frame; the player clicks over it until the server side changes. */
    private void clickAround(BlockEntity entity, String what) {
        AbstractContainerMenu menu = player.containerMenu;
        // With only the player's own inventory open, nothing opened, so there is no screen to
        // check.
        if (menu == player.inventoryMenu) return;
        Minecraft client = Minecraft.getInstance();
        Screen screen = client.gui.screen();
        assertNotNull(screen, what);
        // The client must show a screen whose menu type matches the server's open menu.
        assertSame(menu.getType(), client.player.containerMenu.getType(), what);
        // The screen must extract one frame without failing, even for menus that are already
        // counted.
        screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0);
        // The click scan runs for a newly opened type, or for one that was opened before but never
        // acted on.
        if (opened.add(menu.getType()) || !acted.contains(menu.getType())) {
            // One tick lets the client's menu catch up before the server menu's synchronizer is
            // replaced.
            tick(1);
            AbstractContainerMenu clientMenu = client.player.containerMenu;
            // The replacement records that the server sent a change and applies it straight to the
            // client menu, so later clicks see the updated state.
            menu.setSynchronizer(new ContainerSynchronizer() {
                @Override public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) { sent = true; clientMenu.setItem(slot, 0, stack); }
                @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) { sent = true; clientMenu.setCarried(stack); }
                @Override public void sendDataChange(AbstractContainerMenu m, int id, int value) { sent = true; clientMenu.setData(id, value); }
            });
            // A snapshot of the block entity's saved data; a difference after a click also counts
            // as an effect.
            CompoundTag before = entity == null ? null : entity.saveCustomOnly(level.registryAccess());
            sent = false;
            scan:
            for (int y = 2; y < screen.height; y += 5) for (int x = 2; x < screen.width; x += 5) {
                screen.mouseClicked(new MouseButtonEvent(x, y, MouseButtonEvent.LEFT), false);
                screen.mouseReleased(new MouseButtonEvent(x, y, MouseButtonEvent.LEFT));
                // A click acts if the server sent a change, if another non-inventory menu opened,
                // or if the block entity's saved data changed.
                if (sent || player.containerMenu != menu && player.containerMenu != player.inventoryMenu || entity != null && !before.equals(entity.saveCustomOnly(level.registryAccess()))) {
                    acted.add(menu.getType());
                    // A click that opens a new menu leads to a nested scan of that menu, labelled
                    // with a trailing ">".
                    if (player.containerMenu != menu) clickAround(entity, what + ">");
                    break scan;
                }
                // The scan stops once the click replaced or closed this screen, since later clicks
                // would not reach it.
                if (client.gui.screen() != screen) break scan;
            }
        }
        // Always closes the menu, including after a nested scan, so the next use starts from the
        // inventory.
        player.closeContainer();
    }

    /** Renderers, HUDs, tooltips and the encoded pattern's item model. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void renderersHudsTooltipsAndThePatternModelWork() throws Exception {
        // Each block entity renderer is built from its factory and extracts a frame for a placed block
        // entity of its type, each tier included; the player looks west, so those that turn their model
        // turn it to the east the block faces.
        Minecraft client = Minecraft.getInstance();
        // The map of block entity types to renderer factories; every key must be drawn by the end.
        var providers = BlockEntityRenderers.providers();
        Set<BlockEntityType<?>> drawn = new HashSet<>();
        // Yaw 90 faces the player west, so blocks placed facing the player face east.
        player.snapTo(player.getX(), player.getY(), player.getZ(), 90, 0);
        int i = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem) || !BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("renrovel")) continue;
            // Same 20-per-row layout as the menu test, but starting 80 blocks further south so the
            // two grids never overlap.
            BlockPos p = origin().offset(i % 20 * 4, 0, 80 + i / 20 * 4); i++;
            level.setBlock(p.below(), Blocks.DIRT.defaultBlockState(), 3);
            place(item, p);
            // The block entity is read from the client level, as renderers work on client-side
            // entities.
            BlockEntity entity = client.level.getBlockEntity(p);
            if (entity == null || !providers.containsKey(entity.getType())) continue;
            BlockEntityRenderer renderer = providers.get(entity.getType()).create(new BlockEntityRendererProvider.Context());
            BlockEntityRenderState state = renderer.createRenderState();
            renderer.extractRenderState(entity, state, 0.5f, Vec3.ZERO, null);
            // A render state with an int yaw field must hold 90 for the east-facing block; a state
            // without that field is skipped.
            try { assertEquals(90, state.getClass().getDeclaredField("yaw").getInt(state), entity.getBlockState().toString()); } catch (NoSuchFieldException turnsNot) { }
            drawn.add(entity.getType());
        }
        // Every registered block entity renderer must have been reached through some mod block
        // item.
        assertEquals(providers.keySet(), drawn);
        EntityRenderers.providers().values().forEach(provider -> assertNotNull(provider.create(new EntityRendererProvider.Context())));
        assertNotNull(ArmorRenderer.FACTORIES.get(QuantumArmor.HELMET).createArmorRenderer(new EntityRendererProvider.Context()));

        // The visor HUD draws from what the client player got from the server: a charged helmet whose
        // visor comes online on the 20-tick systems pass, and the power link worn through the console.
        ItemStack helmet = new ItemStack(QuantumArmor.HELMET);
        // 10,000 charge is what the HUD shows as 3% on the helmet row.
        ArmorData.energy(helmet, 10_000);
        player.setItemSlot(EquipmentSlot.HEAD, helmet);
        // Payload 0 opens the console; the quick move from menu slot 3 takes the power link from
        // inventory slot 9 into it.
        ClientPlayNetworking.send(new ArmorActionPayload(0));
        player.getInventory().setItem(9, new ItemStack(ExoPowerLink.ITEM));
        player.containerMenu.clicked(3, 0, ContainerInput.QUICK_MOVE, player);
        player.closeContainer();
        // Twenty ticks reach the systems pass that brings the visor online.
        tick(20);
        List<String> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        // An extractor that only records each text string and its colour, so the HUD's lines can
        // be compared in order.
        HudElementRegistry.extract(new GuiGraphicsExtractor() {
            @Override public void text(Font font, String text, int x, int y, int color, boolean shadow) { lines.add(text); colors.add(color); }
        }, new DeltaTracker() { });
        // Title, heading, coordinates and keys; the four piece rows, the helmet's with its charge; the
        // dock's link and state lines, no empty "+", the state in the unbound link's colour.
        assertEquals(List.of("gui.renrovel.armo…", "gui.r…", "0  0  0", "gui.renrovel.armor…", "gui.renrove…", "3%",
                "gui.renrove…", "gui.renrove…", "gui.renrove…", "gui.renrovel.a…", "gui.renrovel.a…"), lines);
        // The link is not bound to a cell, so the last line, the link's state, takes the unbound
        // colour.
        assertEquals(ExoVisor.linkColor(ExoPowerLink.State.UNBOUND), colors.getLast());

        // Tooltips: a module, a tool's charge, a pattern's preview and a portable terminal.
        assertEquals(List.of("item.renrovel.speed_module", "gui.renrovel.upgrades.speed", "gui.renrovel.upgrades.shift"),
                tooltip(new ItemStack(RenroVel.SPEED_MODULE)));
        assertEquals(List.of("item.renrovel.quantum_pickaxe", "gui.renrovel.tools.charge", "gui.renrovel.tools.single", "gui.renrovel.tools.shift"),
                tooltip(new ItemStack(QuantumTools.PICKAXE)));
        // A crafting pattern with nine empty inputs and four iron ingots as its result, encoded
        // into an item stack.
        ItemStack pattern = Autocrafting.encoded(new CraftingPattern(RenroVel.id("x"), Collections.nCopies(9, ItemStack.EMPTY), new ItemStack(Items.IRON_INGOT, 4)));
        assertEquals(List.of("gui.renrovel.crafting.pattern_name", "gui.renrovel.pattern_preview.result", "gui.renrovel.process.crafting",
                "gui.renrovel.pattern_preview.shift"), tooltip(pattern));
        assertEquals(List.of("item.renrovel.portable_terminal", "gui.renrovel.portable.unbound", "gui.renrovel.upgrades.shift"),
                tooltip(new ItemStack(PortableTerminals.ITEM)));

        // The item model json of the encoded pattern names the model type the client registered.
        try (var reader = client.getResourceManager().getResourceOrThrow(RenroVel.id("items/encoded_pattern.json")).openAsReader()) {
            // The item model file's model.type names a model type, and ID_MAPPER must resolve it
            // to exactly the codec the client registered.
            JsonObject model = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("model");
            assertSame(PatternItemModel.Unbaked.MAP_CODEC, ItemModels.ID_MAPPER.get(Identifier.parse(model.get("type").getAsString())));
        }
    }

    /** The screens read buttons as the client numbers them (1 left, 3 right): on the data center's grid a right click stores one carried item, a left click the rest. */
    @Test
    void storageGridTakesOneCarriedItemOnRightClickAndAllOnLeftClick() {
        BlockPos root = origin().offset(4, 0, -40);
        // A 20 by 20 dirt floor wide enough for every cell of the storage multiblock.
        for (int x = -6; x < 14; x++) for (int z = -6; z < 14; z++) level.setBlock(root.offset(x, -1, z), Blocks.DIRT.defaultBlockState(), 3);
        player.setPos(root.getX() + 0.5, root.getY(), root.getZ() - 3.5);
        place(RenroVel.DATA_CENTER, root);
        Direction facing = level.getBlockState(root).getValue(QuantumStorageBlock.FACING);
        // The creative cell sits two blocks in front of the data center, linked by one cable block
        // between them.
        place(RenroVel.CREATIVE_CELL.asItem(), root.relative(facing, 2));
        place(RenroVel.QUANTUM_CABLE.asItem(), root.relative(facing));
        for (StorageMultiblockLayout.Cell cell : StorageMultiblockLayout.CELLS) {
            Item part = switch (cell.kind()) {
                case CASING -> RenroVel.DATA_CASING.asItem();
                case BANK -> RenroVel.DATA_BANK.asItem();
                case COOLER -> RenroVel.DATA_COOLER.asItem();
                // Layout kinds other than casing, bank and cooler get no block here.
                default -> null;
            };
            if (part != null) place(part, StorageStructure.position(root, facing, cell));
        }
        // Forty ticks for the multiblock to form and power up before the grid is opened.
        tick(40);
        ItemStack cobble = new ItemStack(Items.COBBLESTONE, 10);
        player.getInventory().setItem(9, cobble);
        use(ItemStack.EMPTY, root, Direction.UP);
        AbstractContainerMenu menu = player.containerMenu;
        int slot = 0;
        while (menu.getSlot(slot).getItem() != cobble) slot++;
        // A pickup click lifts all 10 cobblestone onto the cursor.
        menu.clicked(slot, 0, ContainerInput.PICKUP, player);
        tick(1);
        Screen screen = Minecraft.getInstance().gui.screen();
        // The point 17 and 33 pixels inside a 300 by 232 area centred on the screen lies on the
        // grid.
        int x = (screen.width - 300) / 2 + 17, y = (screen.height - 232) / 2 + 33;
        screen.mouseClicked(new MouseButtonEvent(x, y, MouseButtonEvent.RIGHT), false);
        // A right click stores one, leaving 9 carried; the left click that follows stores the
        // rest.
        assertEquals(9, menu.getCarried().getCount());
        screen.mouseClicked(new MouseButtonEvent(x, y, MouseButtonEvent.LEFT), false);
        assertTrue(menu.getCarried().isEmpty());
    }

    private List<String> tooltip(ItemStack stack) {
        // The hover name comes first, then the item's own lines, then those added by the Fabric
        // tooltip callback, in that order.
        List<Component> lines = new ArrayList<>(List.of(stack.getHoverName()));
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, lines::add, TooltipFlag.NORMAL);
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines);
        // Lines come back as plain strings; the expected values in this test are translation keys,
        // not translated text.
        return lines.stream().map(Component::getString).toList();
    }
}
