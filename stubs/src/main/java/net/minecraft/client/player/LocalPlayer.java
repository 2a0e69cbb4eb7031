// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

/** The client's own player; Minecraft keeps it where the server player is. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    @Override public void setLevel(Level level) { super.setLevel(level); }
}
