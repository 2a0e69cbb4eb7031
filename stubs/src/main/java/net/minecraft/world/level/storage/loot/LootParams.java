// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The context of a loot roll: the values its conditions and functions read (block state, block entity, ...). */
public class LootParams {
    private final Map<LootContextParam<?>, Object> params;

    private LootParams(Map<LootContextParam<?>, Object> params) { this.params = params; }

    /** The value given for the parameter, or null when the roll has none. */
    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(LootContextParam<T> param) { return (T) params.get(param); }

    public static class Builder {
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
        }

        /** Sets the parameter; a null value leaves it out. */
        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            if (value == null) params.remove(param); else params.put(param, value);
            return this;
        }

        /**
         * Luck is dropped; Minecraft keeps it for the roll.
         */
        public Builder withLuck(float luck) { return this; }

        /**
         * Unlike Minecraft, missing required parameters are not checked against the set.
         */
        public LootParams create(LootContextParamSet set) { return new LootParams(Map.copyOf(params)); }
    }
}
