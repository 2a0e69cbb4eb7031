// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.gamerule.v1;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.gamerules.GameRule;

/** Builds a game rule with a default value; levels read the default until the rule is set. */
public final class GameRuleBuilder<T> {
    private final T defaultValue;

    private GameRuleBuilder(T defaultValue) { this.defaultValue = defaultValue; }

    public static GameRuleBuilder<Integer> forInteger(int defaultValue) { return new GameRuleBuilder<>(defaultValue); }

    /** The range only bounds commands, which the stand-in does not offer for rules. */
    public GameRuleBuilder<T> range(int min, int max) { return this; }

    /**
     * The id is ignored and nothing is registered, unlike Fabric, which registers the rule under
     * it.
     */
    public GameRule<T> buildAndRegister(Identifier id) { return new GameRule<>(defaultValue); }
}
