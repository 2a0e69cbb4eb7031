/*
 * Armor piece item whose durability bar shows stored energy against its kind's capacity.
 * Sneak-using it opens the armor console on this piece, and sneak-using it on a quantum cell opens
 * the console with charging on. Whenever the stack sits outside this piece's own equipment slot,
 * its active value is reset to zero each inventory tick.
 */
package pt.renrovel.armor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import pt.renrovel.block.QuantumCellBlockEntity;

public final class QuantumArmorItem extends Item {
   public final ArmorKind kind;

   public QuantumArmorItem(Properties properties, ArmorKind kind) {
      super(properties);
      this.kind = kind;
   }

   @Override
   public boolean isBarVisible(ItemStack stack) {
      return true;
   }

   @Override
   public int getBarWidth(ItemStack stack) {
      // Scales energy to the 13-pixel bar: energy 500 with capacity 1000 gives round(6.5) = 7.
      return (int)Math.round(13.0 * ArmorData.energy(stack) / kind.capacity);
   }

   @Override
   public int getBarColor(ItemStack stack) {
      // One colour while any energy remains, the other at zero or below.
      return ArmorData.energy(stack) > 0 ? 0x48DFE4 : 0x8D729E;
   }

   @Override
   public InteractionResult use(Level level, Player player, InteractionHand hand) {
      if (player.isSecondaryUseActive()) {
         // Only the server opens the menu, yet both sides return SUCCESS so the use is handled
         // alike.
         if (player instanceof ServerPlayer server) QuantumArmor.open(server, kind.ordinal(), false);
         return InteractionResult.SUCCESS;
      }
      return super.use(level, player, hand);
   }

   @Override
   public InteractionResult useOn(UseOnContext context) {
      // A null player is skipped, so non-player uses fall through to PASS.
      if (context.getPlayer() != null && context.getPlayer().isSecondaryUseActive()
         && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof QuantumCellBlockEntity) {
         if (context.getPlayer() instanceof ServerPlayer player) QuantumArmor.open(player, kind.ordinal(), true);
         return InteractionResult.SUCCESS;
      }
      return InteractionResult.PASS;
   }

   @Override
   public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
      // Also fires when the stack is held or in ordinary inventory, so the active value is zero
      // whenever it is not worn.
      if (slot != kind.type.getSlot()) ArmorData.active(stack, 0);
   }
}
