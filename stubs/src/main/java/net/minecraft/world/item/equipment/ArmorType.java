// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

public enum ArmorType {
    HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, "leggings"),
    BOOTS(EquipmentSlot.FEET, "boots"),
    /** Animal armour; the stand-in has no body slot, so it reports the chest. */
    BODY(EquipmentSlot.CHEST, "body");

    private final EquipmentSlot slot;
    private final String name;

    ArmorType(EquipmentSlot slot, String name) { this.slot = slot; this.name = name; }

    public EquipmentSlot getSlot() { return slot; }
    public String getName() { return name; }
}
