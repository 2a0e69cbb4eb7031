// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.gamerules;

public class GameRule<T> {
    private final T defaultValue;

    public GameRule(T defaultValue) { this.defaultValue = defaultValue; }

    public T defaultValue() { return defaultValue; }
}
