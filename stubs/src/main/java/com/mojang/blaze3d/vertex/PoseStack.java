// Stand-in for Minecraft: written from this mod's calls; not the real class.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

/** Transform stack for drawing; the stand-in draws nothing, so it keeps no transforms. */
public class PoseStack {
    public void pushPose() { }
    public void popPose() { }
    public void translate(double x, double y, double z) { }
    public void rotateDegrees(Axis axis, float degrees) { }
    public void scale(float x, float y, float z) { }

    public static class Pose {
    }
}
