// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * This class adds nothing to AbstractVillager, so it has no trades and cannot restock, unlike
 * Minecraft's Villager.
 */
public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
}
