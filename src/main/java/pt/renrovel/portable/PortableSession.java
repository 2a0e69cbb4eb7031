/*
 * Holds one server-side remote session opened from a portable item: the player, hand, binding and
 * mode captured at start, the target level, and a deadline 200 ticks ahead. carrierValid re-checks
 * the held item against that snapshot, so a different item, changed binding or module, or leaving
 * range breaks the session. valid additionally requires a terminal block entity that is available,
 * has the bound identity and sits in a loaded chunk; terminal starts null, so valid fails until it
 * is set. The storage and crafting menus opened here refer back to this session, which ownsMenu
 * recognises, and pay draws their energy from the terminal.
 */
package pt.renrovel.portable;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

import pt.renrovel.block.QuantumTerminalBlockEntity;
import pt.renrovel.crafting.CraftingTerminalMenu;
import pt.renrovel.menu.QuantumTerminalMenu;

public final class PortableSession {
	final UUID playerId;
	final UUID itemId;
	final InteractionHand hand;
	final PortableData.Binding binding;
	final int mode;
	final ServerLevel level;
	final long deadline;
	final Set<ChunkPos> chunks = new LinkedHashSet<>();
	int chunkLimit = 64;
	boolean opened, failed;
	QuantumTerminalBlockEntity terminal;

	PortableSession(ServerPlayer player, InteractionHand hand, PortableData.Binding binding, int mode, ServerLevel level) {
		this.playerId = player.getUUID();
		this.hand = hand;
		this.binding = binding;
		this.mode = mode;
		this.level = level;
		// May write an id into the held item, so later checks can compare against it.
		this.itemId = PortableData.ensureId(player.getItemInHand(hand));
		// 200 server ticks, which is ten seconds at the standard 20 ticks per second.
		this.deadline = player.level().getServer().getTickCount() + 200;
	}

	public int mode() { return mode; }
	public InteractionHand hand() { return hand; }

	boolean carrierValid(Player player) {
		ItemStack stack = player.getItemInHand(hand);
		// Example: replacing the planetary module with an interdimensional one turns the mode from
		// 1 to 2 and fails this check.
		return player.getUUID().equals(playerId)
			&& stack.is(PortableTerminals.ITEM)
			&& itemId.equals(PortableData.id(stack))
			&& PortableData.binding(stack).filter(binding::equals).isPresent()
			&& PortableData.mode(stack, player.level()) == mode
			&& PortableData.inRange(binding, player.level(), player.position(), mode);
	}

	public boolean valid(Player player) {
		return carrierValid(player) && terminal != null && terminal.remotelyAvailable()
			&& terminal.remoteIdentity().equals(binding.terminal())
			&& level.hasChunkAt(binding.pos());
	}

	public boolean protects(ItemStack stack) {
		return stack.is(PortableTerminals.ITEM) && itemId.equals(PortableData.id(stack));
	}

	/**
	 * Slot 40 is the offhand for hotkey swaps, and the selected hotbar index is the main hand.
	 */
	public boolean blocks(AbstractContainerMenu menu, int index, int button, ContainerInput input, Player player) {
		return index >= 0 && index < menu.slots.size() && protects(menu.getSlot(index).getItem())
			|| input == ContainerInput.SWAP && (hand == InteractionHand.MAIN_HAND
				&& button == player.getInventory().getSelectedSlot()
			|| hand == InteractionHand.OFF_HAND && button == 40);
	}

	boolean ownsMenu(Player player) {
		return player.containerMenu instanceof QuantumTerminalMenu menu && menu.portableSession() == this
			|| player.containerMenu instanceof CraftingTerminalMenu craft && craft.portableSession() == this;
	}

	public void openStorage(Player player) {
		player.openMenu(new SimpleMenuProvider((id, inv, menuPlayer) -> new QuantumTerminalMenu(id, inv, terminal, this, true),
			PortableTerminals.text("title")));
	}

	public void openCrafting(Player player) {
		player.openMenu(new SimpleMenuProvider((id, inv, menuPlayer) -> new CraftingTerminalMenu(id, inv, terminal, this, true),
			PortableTerminals.text("crafting")));
	}

	boolean pay(int amount) {
		// Checks the stored energy first, so a short supply fails without extracting anything.
		if (terminal == null || terminal.energy().stored() < amount) return false;
		int left = amount;
		// Example: for 100, extraction may return 60 and then 40; a zero after the check means the
		// energy changed underneath and throws rather than looping forever.
		while (left > 0) {
			int paid = (int) terminal.energy().extract(left, false);
			if (paid == 0) throw new IllegalStateException("Portable terminal payment stopped after validation");
			left -= paid;
		}
		terminal.setChanged();
		return true;
	}
}
