/*
 * Registers the quantum armor content at class load and wires its server-side runtime. Static
 * fields run in declaration order: the equipment asset and material first, then the four armor
 * pieces, one module item per module level, the console menu type and two mob effects. The helpers
 * find a player's armor piece worn or in hand and open the console menu on the best available
 * piece. initialize() must run once at startup to add the serverbound payload handler and the
 * end-of-tick loop that drives power linking and the module systems.
 */
package pt.renrovel.armor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

import pt.renrovel.RenroVel;

public final class QuantumArmor {
   public static final ResourceKey<EquipmentAsset> ASSET = ResourceKey.create(EquipmentAssets.ROOT_ID, RenroVel.id("quantum_armor"));
   /**
    * Argument order follows ArmorMaterial: durability 45, defense per armor type, enchantability
    * 20, equip sound, toughness 4.0, knockback resistance 0.15, repair tag and asset key; it must
    * be declared before the items below, which read it during static init.
    */
   public static final ArmorMaterial MATERIAL = new ArmorMaterial(45, Map.of(
      ArmorType.HELMET, 4, ArmorType.CHESTPLATE, 9, ArmorType.LEGGINGS, 7, ArmorType.BOOTS, 4, ArmorType.BODY, 9),
      20, SoundEvents.ARMOR_EQUIP_NETHERITE, 4.0f, 0.15f, ItemTags.NETHERITE_TOOL_MATERIALS, ASSET);

   public static final QuantumArmorItem HELMET = armor(ArmorKind.HELMET);
   public static final QuantumArmorItem CHEST = armor(ArmorKind.CHEST);
   public static final QuantumArmorItem LEGS = armor(ArmorKind.LEGS);
   public static final QuantumArmorItem BOOTS = armor(ArmorKind.BOOTS);
   /**
    * Fixed order helmet, chest, legs, boots; immutable.
    */
   public static final List<QuantumArmorItem> ALL = List.of(HELMET, CHEST, LEGS, BOOTS);

   /**
    * Registers every module item as a side effect, so this runs once, during class initialization.
    */
   public static final Map<ArmorModule, List<ArmorModuleItem>> MODULES = modules();
   public static final MenuType<ArmorMenu> MENU = Registry.register(BuiltInRegistries.MENU, RenroVel.id("armor_console"),
      new MenuType<>(ArmorMenu::new, FeatureFlags.DEFAULT_FLAGS));

   /**
    * While active this adds 4 to the holder's maximum absorption, under a modifier id shared with
    * the effect.
    */
   public static final Holder<MobEffect> SHIELD_EFFECT = Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT,
      RenroVel.id("containment_shield"), new Marker(0xB694FF)
      .addAttributeModifier(Attributes.MAX_ABSORPTION, RenroVel.id("containment_shield"), 4.0,
         AttributeModifier.Operation.ADD_VALUE));
   /**
    * Carries no attribute modifiers.
    */
   public static final Holder<MobEffect> INDUCTION_EFFECT = Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT,
      RenroVel.id("quantum_induction"), new Marker(0x70F3E4));

   private QuantumArmor() {
   }

   /**
    * Each piece is unbreakable, fire resistant, epic and stacks to one; humanoidArmor ties the
    * material to the slot of kind.type.
    */
   private static QuantumArmorItem armor(ArmorKind kind) {
      ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(kind.id));
      return Registry.register(BuiltInRegistries.ITEM, key, new QuantumArmorItem(new Item.Properties()
         .setId(key).humanoidArmor(MATERIAL, kind.type).stacksTo(1).fireResistant()
         .rarity(Rarity.EPIC).component(DataComponents.UNBREAKABLE, Unit.INSTANCE), kind));
   }

   /**
    * Levels run from 1 to maxLevel inclusive, so a module with maxLevel 3 gets three items, each
    * id built from module.id() plus its suffix for that level; both the per-module lists and the
    * outer map are read-only.
    */
   private static Map<ArmorModule, List<ArmorModuleItem>> modules() {
      EnumMap<ArmorModule, List<ArmorModuleItem>> result = new EnumMap<>(ArmorModule.class);
      for (ArmorModule module : ArmorModule.values()) {
         List<ArmorModuleItem> levels = new ArrayList<>();
         for (int level = 1; level <= module.maxLevel; level++) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, RenroVel.id(module.id() + module.suffix(level)));
            levels.add(Registry.register(BuiltInRegistries.ITEM, key,
               new ArmorModuleItem(new Item.Properties().setId(key).stacksTo(64), module, level)));
         }
         result.put(module, List.copyOf(levels));
      }
      return Collections.unmodifiableMap(result);
   }

   /**
    * Level is 1-based: level 1 reads index 0; a level outside 1..maxLevel makes List.get throw.
    */
   public static ArmorModuleItem module(ArmorModule kind, int level) {
      return MODULES.get(kind).get(level - 1);
   }

   /**
    * Prefixes the key, so text("title") becomes the translation key gui.renrovel.armor.title.
    */
   public static Component text(String key, Object... args) {
      return Component.translatable("gui.renrovel.armor." + key, args);
   }

   /**
    * Checks the piece's own equipment slot first, then the main hand, then the off hand, and
    * returns that live stack rather than a copy; EMPTY when none matches.
    */
   public static ItemStack carrier(Player player, ArmorKind kind) {
      ItemStack worn = player.getItemBySlot(kind.type.getSlot());
      if (ArmorData.kind(worn) == kind) return worn;
      for (InteractionHand hand : InteractionHand.values()) {
         ItemStack stack = player.getItemInHand(hand);
         if (ArmorData.kind(stack) == kind) return stack;
      }
      return ItemStack.EMPTY;
   }

   public static void open(ServerPlayer player, int selected, boolean charge) {
      // Does nothing while another container is open or the cursor holds an item.
      if (player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) return;
      // A requested index 0 to 3 is kept only if that piece is present; otherwise the loop below
      // picks the first present kind in ArmorKind order, and 0 stays when none is present.
      int target = selected >= 0 && selected < 4 && !carrier(player, ArmorKind.values()[selected]).isEmpty()
         ? selected : 0;
      if (target == 0) {
         for (ArmorKind kind : ArmorKind.values()) if (!carrier(player, kind).isEmpty()) {
            target = kind.ordinal();
            break;
         }
      }
      // Copy into an effectively final local so the lambda can capture it.
      int chosen = target;
      player.openMenu(new SimpleMenuProvider((id, inv, p) -> new ArmorMenu(id, inv, chosen, true, charge), text("title")));
   }

   public static void initialize() {
      ExoPowerLink.initialize();
      PayloadTypeRegistry.serverboundPlay().register(ArmorActionPayload.TYPE, ArmorActionPayload.CODEC);
      // Action 0 opens the console with no preferred piece; action 1 toggles the worn helmet and
      // marks the inventory changed; other values do nothing.
      ServerPlayNetworking.registerGlobalReceiver(ArmorActionPayload.TYPE, (payload, ctx) -> {
         ServerPlayer player = ctx.player();
         if (player.containerMenu != player.inventoryMenu) return;
         if (payload.action() == 0) open(player, -1, false);
         if (payload.action() == 1) {
            ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
            if (helmet.is(HELMET)) {
               ArmorData.toggle(helmet, true);
               player.getInventory().setChanged();
            }
         }
      });
      ServerTickEvents.END_SERVER_TICK.register(server -> {
         // modules update once every 20 ticks
         boolean updateModules = server.getTickCount() % 20 == 0;
         for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ExoPowerLink.tick(player);
            if (updateModules) ArmorSystems.tick(player);
         }
      });
   }

   /**
    * Beneficial effect with only a colour.
    */
   private static final class Marker extends MobEffect {
      Marker(int color) {
         super(MobEffectCategory.BENEFICIAL, color);
      }
   }
}
