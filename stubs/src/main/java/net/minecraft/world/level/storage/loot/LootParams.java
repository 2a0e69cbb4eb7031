// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The context of a loot roll. The tables read here use no conditions, so the parameters are not kept. */
public class LootParams {
    public static class Builder {
        public Builder(ServerLevel level) {
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) { return this; }

        public Builder withLuck(float luck) { return this; }

        public LootParams create(LootContextParamSet set) { return new LootParams(); }
    }
}
