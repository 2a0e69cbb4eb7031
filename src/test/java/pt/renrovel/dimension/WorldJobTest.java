/*
 * Drives the quantum dimension and its world features on a running server with the test player:
 * commands that move between dimensions, the teleporter multiblock and its research gate, resident
 * traders, End rifts after the dragon dies, the incursion boss, the portal dossier advancement,
 * and registration of worldgen types with block drops. `floor` lays single tuff landing spots,
 * `command` runs a line as a permission-4 source, and `join` fires the connection-ready event as a
 * login would, which is when research and advancements are reconciled. `archiveLog` builds the
 * tagged books the research reads. Tests share the server, level and player from ModTest.
 */
package pt.renrovel.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import host.Launcher;
import net.fabricmc.fabric.api.networking.v1.PlayChannels;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import pt.renrovel.ModTest;
import pt.renrovel.RenroVel;
import pt.renrovel.lore.EndRifts;
import pt.renrovel.lore.FractureIntruder;
import pt.renrovel.lore.IncursionEvents;
import pt.renrovel.residents.QuantumResident;
import pt.renrovel.residents.QuantumResidents;
import pt.renrovel.residents.ResidentJob;
import pt.renrovel.teleporter.TeleporterLayout;
import pt.renrovel.teleporter.TeleporterMenu;
import pt.renrovel.teleporter.Teleporters;
import pt.renrovel.tools.QuantumTools;
import pt.renrovel.tools.ToolCharge;
import pt.renrovel.worldgen.BuildingBlocks;

class WorldJobTest extends ModTest {
    private void floor(ServerLevel at, BlockPos pos) {
        // UPDATE_ALL sends the change to neighbours and clients as well.
        at.setBlock(pos, Blocks.TUFF.defaultBlockState(), Block.UPDATE_ALL);
    }

    private void command(String line) throws Exception {
        // Permission level 4 lets operator-only commands run; the prefixed form accepts the
        // leading slash.
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player, 4), line);
    }

    @Test
    void operatorEntersReturnsIsSentOffTheRimAndRescuedFromTheDepths() throws Exception {
        ServerLevel quantum = server.getLevel(QuantumDimension.KEY);
        // World generation is plain here, so the landing spots are laid by hand.
        floor(quantum, new BlockPos(Archipelago.ENTRY_X, 64, Archipelago.ENTRY_Z));
        // Landing spot for the biome command, which sends the player to (0, 65, 0).
        floor(quantum, new BlockPos(0, 64, 0));
        BlockPos home = origin();
        floor(level, home);
        player.snapTo(home.getX() + .5, home.getY() + 1, home.getZ() + .5, 0, 0);

        command("/quantumdimension enter");
        assertSame(quantum, player.level());
        // Landing is on top of the tuff laid at y 64.
        assertEquals(new BlockPos(Archipelago.ENTRY_X, 65, Archipelago.ENTRY_Z), player.blockPosition());
        command("/quantumdimension return");
        assertSame(level, player.level());
        // Return puts the player back where they stood before entering.
        assertEquals(home.above(), player.blockPosition());

        command("/quantumdimension biome " + Archipelago.BIOMES[Archipelago.RIM]);
        assertEquals(new BlockPos(0, 65, 0), player.blockPosition());
        tick(20);
        // Without a protected suit the rim sends the player inward; with no island generated the
        // landing falls back to the entry point.
        assertEquals(Archipelago.ENTRY_X, player.getBlockX());
        assertTrue(player.overlayMessages.getLast().getString().endsWith("rim_denied"));

        // Dropped to y 10 at the entry column; one tick later the player is lifted back to the
        // surface at y 65.
        player.snapTo(Archipelago.ENTRY_X + .5, 10, .5, 0, 0);
        tick(1);
        assertEquals(65, player.getBlockY());
    }

    /** A written book tagged as the given archive log, as the labs hold them. */
    private static ItemStack archiveLog(String id) {
        CompoundTag tag = new CompoundTag();
        // The book's custom data carries the log id under "quantum_archive".
        tag.putString("quantum_archive", id);
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return book;
    }

    private void join(ServerPlayer who) {
        // The packet sender is a no-op, so only the server-side join handlers run.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerPlayConnectionEvents.Handler(who), payload -> {}, server);
    }

    @Test
    void researchedTeleporterCommissionsTravelsAndBringsThePlayerBack() {
        ServerLevel quantum = server.getLevel(QuantumDimension.KEY);
        // Ground for the return gateway, which appears 28 blocks east of the entry point.
        floor(quantum, new BlockPos(Archipelago.ENTRY_X + 28, 64, 0));
        BlockPos root = origin().offset(24, 0, 0);
        for (TeleporterLayout.Cell cell : TeleporterLayout.CELLS)
            if (cell.block() != Blocks.AIR)
                level.setBlock(TeleporterLayout.position(root, Direction.NORTH, cell), cell.block().defaultBlockState(), Block.UPDATE_ALL);
        // The port's position comes from a cell at (4, 1, 2); its block is ignored, and the
        // creative cell goes east of it.
        BlockPos port = TeleporterLayout.position(root, Direction.NORTH, new TeleporterLayout.Cell(4, 1, 2, Blocks.AIR));
        level.setBlock(port.east(), RenroVel.CREATIVE_CELL.defaultBlockState(), Block.UPDATE_ALL);
        player.snapTo(root.getX() + .5, root.getY() + 1, root.getZ() + .5, 0, 0);

        // Both players hold the E-01 record, the incursion's reward; only the player picks up all three logs.
        ServerPlayer novice = Launcher.addPlayer(level);
        for (ServerPlayer each : List.of(player, novice)) {
            IncursionEvents.award(each, "lore/recovered_e01");
            each.getInventory().add(archiveLog("a03"));
            each.getInventory().add(archiveLog("l11"));
        }
        player.getInventory().add(archiveLog("a09"));
        use(ItemStack.EMPTY, root, Direction.UP);
        TeleporterMenu menu = (TeleporterMenu) player.containerMenu;
        // The creative cell charges the controller through the port first.
        tick(20);
        // Button 0, commissioning, is refused before any join has completed the dossier.
        assertFalse(menu.clickMenuButton(player, 0));
        // The next reconcile, on join, completes the dossier; a researched player's join unlocks the recipe.
        join(player);
        join(novice);
        assertTrue(menu.clickMenuButton(player, 0));
        // The player joins again after commissioning, and the recipe check follows that join.
        join(player);
        assertTrue(player.getRecipeBook().contains(ResourceKey.create(Registries.RECIPE, RenroVel.id("quantum_teleporter"))));
        // 400 ticks run before anyone tries to travel.
        tick(400);

        novice.snapTo(root.getX() + .5, root.getY() + 1, root.getZ() + 1.5, 0, 0);
        novice.gameMode.useItemOn(novice, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(root), Direction.UP, root, false));
        // The novice lacks the a09 log, so button 1, travel, is refused with an overlay message
        // ending in "research".
        assertFalse(((TeleporterMenu) novice.containerMenu).clickMenuButton(novice, 1));
        assertTrue(novice.overlayMessages.getLast().getString().endsWith("research"));
        // The novice leaves the player list before the player travels.
        server.getPlayerList().remove(novice);

        assertTrue(menu.clickMenuButton(player, 1));
        assertSame(quantum, player.level());
        BlockPos gateway = new BlockPos(Archipelago.ENTRY_X + 28, 65, 0);
        // Travelling places a return gateway on the ground laid at y 64.
        assertTrue(quantum.getBlockState(gateway).is(Teleporters.RETURN));

        // 101 ticks pass before the return gateway is used.
        tick(101);
        use(ItemStack.EMPTY, gateway, Direction.UP);
        assertTrue(((TeleporterMenu) player.containerMenu).clickMenuButton(player, 1));
        assertSame(level, player.level());
        assertEquals(root.above(), player.blockPosition());
    }

    @Test
    void residentFromItsEggKeepsItsJobTradesRestocksAndTalks() {
        BlockPos ground = origin().offset(8, 0, 0);
        floor(level, ground);
        ResidentJob job = ResidentJob.QUANTUM_SMITH;
        use(new ItemStack(QuantumResidents.EGGS.get(job.ordinal())), ground, Direction.UP);
        QuantumResident resident = level.getEntitiesOfClass(QuantumResident.class, new AABB(ground).inflate(2)).getFirst();
        assertEquals(job, resident.job());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.interactOn(resident, InteractionHand.MAIN_HAND);
        // The smith's second offer: 8 facility metal for 6 emeralds and 16 copper ingots, 4 times a restock.
        MerchantOffer metal = resident.getOffers().get(1);
        assertEquals(new ItemCost(Items.EMERALD, 6), metal.getItemCostA());
        assertEquals(Optional.of(new ItemCost(Items.COPPER_INGOT, 16)), metal.getItemCostB());
        assertTrue(ItemStack.matches(new ItemStack(DimensionMaterials.METAL, 8), metal.getResult()));
        // 30 emeralds and 80 copper cover five trades, but the offer has four uses: after four, 6
        // emeralds and 16 copper remain and the fifth trade returns empty.
        ItemStack emeralds = new ItemStack(Items.EMERALD, 30), copper = new ItemStack(Items.COPPER_INGOT, 80);
        AABB around = resident.getBoundingBox().inflate(1);
        for (int i = 0; i < 4; i++) {
            assertTrue(ItemStack.matches(new ItemStack(DimensionMaterials.METAL, 8), resident.trade(metal, emeralds, copper)));
            // Each trade leaves experience worth 3 to 5 at the resident.
            int xp = level.getEntitiesOfClass(ExperienceOrb.class, around).stream().mapToInt(ExperienceOrb::getValue).sum();
            // After i+1 trades the orbs must total between 3(i+1) and 5(i+1); after two trades, 6
            // to 10.
            assertTrue(xp >= 3 * (i + 1) && xp <= 5 * (i + 1), "experience " + xp);
        }
        assertTrue(resident.trade(metal, emeralds, copper).isEmpty());
        assertEquals(List.of(6, 16, 4), List.of(emeralds.getCount(), copper.getCount(), metal.getUses()));
        // 40 ticks past the restock time give the uses room to reset to 0.
        tick((int) QuantumResident.RESTOCK_TICKS + 40);
        assertEquals(0, metal.getUses());

        // Saved as a chunk save writes it and loaded into a new entity, it keeps its job and restock time.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        resident.saveWithoutId(saved);
        QuantumResident loaded = (QuantumResident) resident.getType().create(level, EntitySpawnReason.LOAD);
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
        assertEquals(job, loaded.job());
        assertEquals(resident.restockAt(), loaded.restockAt());

        // A sneaking interaction shows dialogue instead of trades; the first line has index 0.
        player.setShiftKeyDown(true);
        player.interactOn(resident, InteractionHand.MAIN_HAND);
        assertTrue(player.systemMessages.getLast().getString().endsWith("dialogue.renrovel.quantum_smith.0"));
    }

    @Test
    void afterTheDragonFallsRiftOpeningsReachNearbyClients() {
        ServerLevel end = server.getLevel(Level.END);
        BlockPos centre = new BlockPos(0, 64, 0);
        // A 33 by 33 tuff floor just under y 64 around the centre.
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) floor(end, centre.offset(x, -1, z));
        player.teleport(new TeleportTransition(end, Vec3.atBottomCenterOf(centre), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        List<EndRifts.Opening> openings = new ArrayList<>();
        PlayChannels.ClientSide client = PlayChannels.client;
        // Wraps the client channel so Opening payloads sent to the player are recorded while every
        // payload still goes through.
        PlayChannels.client = new PlayChannels.ClientSide() {
            @Override public boolean canReceive(ServerPlayer to, CustomPacketPayload.Type<?> type) { return client.canReceive(to, type); }
            @Override public void receive(ServerPlayer to, CustomPacketPayload payload) {
                if (to == player && payload instanceof EndRifts.Opening opening) openings.add(opening);
                client.receive(to, payload);
            }
        };
        try {
            end.getDragonFight().setDragonKilled();
            // The default interval is 600 ticks of the End's own time.
            tick(600);
        } finally {
            // The original channel is put back even if ticking throws, so later tests do not
            // inherit the wrapper.
            PlayChannels.client = client;
        }
        assertFalse(openings.isEmpty());
        assertEquals(Level.END.identifier(), openings.getFirst().dimension());
    }

    @Test
    void theIncursionBossComesOnANightAfterTheSpreadAndItsDefeatDropsTheCoreAndAwardsTheRecord() throws Exception {
        server.getLevel(Level.END).getDragonFight().setDragonKilled();
        BlockPos centre = origin().offset(0, 0, 64);
        for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) floor(level, centre.offset(x, -1, z));
        player.snapTo(centre.getX() + .5, centre.getY(), centre.getZ() + .5, 0, 0);
        AABB area = new AABB(centre).inflate(32);
        long start = level.getGameTime();
        List<FractureIntruder> intruders = List.of();
        // The first incursion is due a cycle (three days of spread and four more) after the fall.
        while (intruders.isEmpty() && level.getGameTime() - start < 12 * 24_000) {
            tick(40);
            intruders = level.getEntitiesOfClass(FractureIntruder.class, area);
        }
        FractureIntruder boss = intruders.getFirst();
        // The boss arrives only at night.
        assertTrue(level.isDarkOutside());
        // It cannot be hurt until its arrival is over.
        tick(80);
        // The player near it is on its bar until it goes to another level.
        ServerBossEvent bar = bossBar(boss);
        assertTrue(bar.getPlayers().contains(player));
        ServerLevel end = server.getLevel(Level.END);
        // Moved to the End at the same coordinates; one tick later the player is off the bar.
        player.teleport(new TeleportTransition(end, player.position(), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        tick(1);
        assertFalse(bar.getPlayers().contains(player));
        player.teleport(new TeleportTransition(level, Vec3.atBottomCenterOf(centre), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        // Float.MAX_VALUE damage kills the boss in one hit, which triggers the core drop and the
        // record award.
        boss.hurtServer(level, player.damageSources().playerAttack(player), Float.MAX_VALUE);
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, area, item -> item.getItem().is(IncursionEvents.CORE)).isEmpty());
        var record = server.getAdvancements().get(RenroVel.id("lore/first_incursion"));
        assertTrue(player.getAdvancements().getOrStartProgress(record).isDone());
    }

    private static ServerBossEvent bossBar(FractureIntruder boss) throws ReflectiveOperationException {
        // Reads the private field "boss" by reflection, so renaming that field breaks this test.
        Field field = FractureIntruder.class.getDeclaredField("boss");
        field.setAccessible(true);
        return (ServerBossEvent) field.get(boss);
    }

    @Test
    void aRecoveredRecordCountsTowardThePortalDossierOnJoin() {
        IncursionEvents.award(player, "lore/recovered_e01");
        // The join reconciles the awarded record into the dossier's e01 criterion.
        join(player);
        var dossier = server.getAdvancements().get(RenroVel.id("lore/portal_dossier"));
        assertTrue(player.getAdvancements().getOrStartProgress(dossier).getCriterion("e01").isDone());
    }

    @Test
    void worldgenTypesAreRegisteredAndBuildingBlocksAndTheTeleporterDropWhenMined() {
        ItemStack pickaxe = new ItemStack(QuantumTools.PICKAXE);
        // The pickaxe is charged with 10,000 energy so that it can mine.
        ToolCharge.energy(pickaxe, 10_000);
        for (Block block : List.of(BuildingBlocks.LAB_PANEL, Teleporters.ROOT)) {
            // The two blocks stand 8 blocks apart, so their drops are not mixed up.
            BlockPos pos = origin().offset(block == Teleporters.ROOT ? 48 : 40, 0, 0);
            level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
            player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
            player.setPos(pos.getX() + .5, pos.getY(), pos.getZ() - 2.5);
            assertTrue(player.gameMode.destroyBlock(pos));
            // Exactly one item must drop: the mined block's own item.
            assertEquals(List.of(block.asItem()), level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1))
                    .stream().map(item -> item.getItem().getItem()).toList());
        }
        assertNotNull(BuiltInRegistries.STRUCTURE_TYPE.getValue(RenroVel.id("ruined_lab")));
        assertNotNull(BuiltInRegistries.STRUCTURE_TYPE.getValue(RenroVel.id("expedition")));
        assertSame(QuantumBiomeSource.CODEC, BuiltInRegistries.BIOME_SOURCE.getValue(RenroVel.id("quantum_archipelago")));
        assertSame(IslandDensity.CODEC, BuiltInRegistries.DENSITY_FUNCTION_TYPE.getValue(RenroVel.id("quantum_islands")));
        assertSame(QuantumTerrainFeature.CODEC, BuiltInRegistries.FEATURE_TYPE.getValue(RenroVel.id("quantum_terrain")));
    }
}
