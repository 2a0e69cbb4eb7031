/*
 * Registers the Quantum Guide book item and its menu type, and wires the server side that opens
 * the guide and welcomes new players. The guide can be opened in two ways: by using the book, or
 * by a serverbound GuideOpenPayload packet. Both paths go through open, which first syncs progress
 * and then shows a GuideMenu. Progress is read from advancements, one per GuideChapters goal. seed
 * awards a goal's advancement when its item is already in the inventory, so progress reflects
 * items held as well as items obtained.
 */
package pt.renrovel.guide;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import pt.renrovel.RenroVel;
import pt.renrovel.lore.ArchiveRecords;
import pt.renrovel.lore.LoreRecords;
import pt.renrovel.lore.PreludeRecords;

/** Integration layer behind the Quantum Guide. Progress is derived from advancements and inventory contents. */
public final class GuideSystem {
	/**
	 * One key is used both to register the item and in setId on its properties, so the registry
	 * entry and the item's own id stay the same.
	 */
	private static final ResourceKey<Item> KEY = ResourceKey.create(Registries.ITEM, RenroVel.id("quantum_guide"));
	public static final Item BOOK = Registry.register(BuiltInRegistries.ITEM, KEY, new Item(new Item.Properties().setId(KEY).stacksTo(1)) {
		@Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
			// Only the server-side player opens the menu; the client call still returns SUCCESS so
			// the hand swings without opening anything locally.
			if (player instanceof ServerPlayer server) open(server);
			return InteractionResult.SUCCESS;
		}
	});
	public static final MenuType<GuideMenu> MENU = Registry.register(BuiltInRegistries.MENU, RenroVel.id("quantum_guide"), new MenuType<>(GuideMenu::new, FeatureFlags.DEFAULT_FLAGS));

	public static void initialize() {
		PreludeRecords.initialize();
		LoreRecords.initialize();
		ArchiveRecords.initialize();
		PayloadTypeRegistry.serverboundPlay().register(GuideOpenPayload.TYPE, GuideOpenPayload.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(GuideOpenPayload.TYPE, (payload, context) -> {
			ServerPlayer player = context.player();
			// The packet can arrive at any moment, so the guide opens only when no other container
			// is open (the open menu is still the inventory menu) and the player is still in the
			// world.
			if (player.containerMenu == player.inventoryMenu && !player.isRemoved()) open(player);
		});
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> welcome(handler.player));
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(out -> out.accept(BOOK));
	}

	public static void open(ServerPlayer player) {
		// seed runs before the record reconciles and the menu, so goals awarded from current
		// inventory contents are already done when those steps read progress.
		seed(player);
		PreludeRecords.reconcile(player);
		LoreRecords.reconcileProof(player);
		ArchiveRecords.reconcile(player);
		player.openMenu(new SimpleMenuProvider((id, inv, p) -> new GuideMenu(id, inv), Component.translatable("gui.renrovel.guide.title")));
	}

	public static boolean obtained(ServerPlayer player, GuideChapters.Goal goal) {
		// A goal whose advancement id is absent from the server's loaded advancements counts as
		// not obtained, rather than failing.
		AdvancementHolder holder = player.level().getServer().getAdvancements().get(goal.advancement());
		return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
	}

	public static int progress(ServerPlayer player) {
		int mask = 0;
		// Goal n sets bit n. For example, if only goals 0 and 2 are done, the mask is 0b101 = 5.
		// Java masks int shift counts to 0–31, so bits are distinct only for the first 32 goals.
		for (int n = 0; n < GuideChapters.GOALS.size(); n++) if (obtained(player, GuideChapters.GOALS.get(n))) mask |= 1 << n;
		return mask;
	}

	/** Awards each unfinished goal whose item is already in the player's inventory. */
	public static void seed(ServerPlayer player) {
		for (GuideChapters.Goal goal : GuideChapters.GOALS) {
			AdvancementHolder holder = player.level().getServer().getAdvancements().get(goal.advancement());
			// Skipping a missing or finished goal keeps award from being called again for it.
			if (holder == null || obtained(player, goal)) continue;
			Item item = goal.icon().getItem();
			// The goal's icon item decides the match, and charcoal is also accepted for the "coal"
			// goal. Awarding the "obtained" criterion assumes the advancement defines a criterion
			// by that name. The loop stops at the first match.
			for (ItemStack stack : player.getInventory()) if (stack.is(item) || goal.id().equals("coal") && stack.is(Items.CHARCOAL)) { player.getAdvancements().award(holder, "obtained"); break; }
		}
	}

	public static boolean welcome(ServerPlayer player) {
		AdvancementHolder seen = player.level().getServer().getAdvancements().get(RenroVel.id("guide/welcome"));
		// The welcome advancement acts as a once-per-player flag: once it is done, later joins
		// return false and do nothing.
		if (seen == null || player.getAdvancements().getOrStartProgress(seen).isDone()) return false;
		if (!player.getInventory().contains(new ItemStack(BOOK))) {
			ItemStack stack = new ItemStack(BOOK);
			// A book is given only if the inventory has none. When there is no free slot, or add
			// fails, the stack is dropped at the player instead of being lost.
			if (player.getInventory().getFreeSlot() < 0 || !player.getInventory().add(stack)) player.drop(stack, false, Prediction.SERVER_ONLY);
		}
		// Awarding the welcome advancement last marks the player as welcomed only after the book
		// and the seeding step have been handled.
		seed(player); player.getAdvancements().award(seen, "obtained");
		player.sendSystemMessage(Component.translatable("gui.renrovel.guide.welcome"));
		return true;
	}

	private GuideSystem() {}
}
