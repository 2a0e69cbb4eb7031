// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity;

/** index is the slot's place in the player's inventory container. */
public enum EquipmentSlot {
    /**
     * Lacks Minecraft's BODY and SADDLE slots.
     */
    MAINHAND(-1), OFFHAND(40), FEET(36), LEGS(37), CHEST(38), HEAD(39);

    private final int index;

    EquipmentSlot(int index) { this.index = index; }

    public int getIndex() { return index; }
}
