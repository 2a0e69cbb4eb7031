// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.food;

public class FoodData {
    /**
     * The level never changes here, whereas in Minecraft it drops with exhaustion and rises when
     * the player eats.
     */
    private int foodLevel = 20;

    public int getFoodLevel() { return foodLevel; }
}
