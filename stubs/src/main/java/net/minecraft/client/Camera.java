// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position = Vec3.ZERO;

    /**
     * This is always the origin, while Minecraft's camera moves with the viewed entity.
     */
    public Vec3 position() { return position; }
}
