// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** The server's game rule values; a rule never set has its default. */
public class GameRules {
    public static final GameRule<Boolean> TNT_EXPLODES = new GameRule<>(true);

    /**
     * Nothing here ever fills this map, so get always returns the rule's default; Minecraft's game
     * rules can be changed.
     */
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return values.containsKey(rule) ? (T) values.get(rule) : rule.defaultValue(); }

}
