// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;

public class DamageSources {
    public DamageSource generic() { return new DamageSource("generic", null); }
    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }
    /**
     * The explosion is ignored and no entity is attached; Minecraft's source names the explosion's
     * causing entities.
     */
    public DamageSource explosion(Explosion explosion) { return new DamageSource("explosion", null); }
}
