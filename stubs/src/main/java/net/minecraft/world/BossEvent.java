// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar's name and progress; drawing is plain. */
public abstract class BossEvent {
    public enum BossBarColor { PURPLE }
    public enum BossBarOverlay { PROGRESS }

    protected Component name;
    protected float progress = 1.0F;

    /**
     * The id, color and overlay are dropped here; Minecraft's boss event keeps them.
     */
    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) { this.name = name; }

    public void setName(Component name) { this.name = name; }
    public void setProgress(float progress) { this.progress = progress; }
}
