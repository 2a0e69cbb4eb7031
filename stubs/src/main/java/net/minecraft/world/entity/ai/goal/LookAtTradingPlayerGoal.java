// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.npc.villager.AbstractVillager;

public class LookAtTradingPlayerGoal extends Goal {
    /**
     * The trader is ignored here; in Minecraft the goal makes it look at its trading player.
     */
    public LookAtTradingPlayerGoal(AbstractVillager trader) { }
}
