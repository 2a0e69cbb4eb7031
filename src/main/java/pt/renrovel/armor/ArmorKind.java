/*
 * Lists each armour piece with its item path, vanilla armour type and QF capacity; ArmorMenu uses
 * the ordinal as the selector index and as the presence-mask bit.
 */
package pt.renrovel.armor;

import net.minecraft.world.item.equipment.ArmorType;

/** Hardware identities of the four armor pieces. */
public enum ArmorKind {
    HELMET("quantum_helmet", ArmorType.HELMET, 256_000),
    CHEST("quantum_chestplate", ArmorType.CHESTPLATE, 1_024_000),
    LEGS("quantum_leggings", ArmorType.LEGGINGS, 512_000),
    BOOTS("quantum_boots", ArmorType.BOOTS, 256_000);

    public final String id;
    public final ArmorType type;
    public final long capacity;

    ArmorKind(String id, ArmorType type, long capacity) { this.id = id; this.type = type; this.capacity = capacity; }
}
