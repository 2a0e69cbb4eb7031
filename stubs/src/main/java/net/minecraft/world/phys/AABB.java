// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) { this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1); }

    public double minX() { return minX; }
    public double minZ() { return minZ; }
    public AABB inflate(double d) { return inflate(d, d, d); }
    public AABB inflate(double dx, double dy, double dz) { return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }
    public AABB move(BlockPos pos) { return move(pos.getX(), pos.getY(), pos.getZ()); }
    public AABB expandTowards(Vec3 v) {
        return new AABB(minX + Math.min(0, v.x), minY + Math.min(0, v.y), minZ + Math.min(0, v.z), maxX + Math.max(0, v.x), maxY + Math.max(0, v.y), maxZ + Math.max(0, v.z));
    }
    public boolean intersects(AABB o) { return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ; }

    /** Where the segment from start to end first enters this box (slab method), empty when it misses. */
    public Optional<Vec3> clip(Vec3 start, Vec3 end) {
        // When start already lies inside the box, each slab leaves t[0] at 0, so this stub returns
        // start itself, for example start (0.5, 0.5, 0.5) in the unit box; Minecraft returns empty
        // there, reporting only a face crossed from outside.
        double[] t = {0, 1};
        Vec3 d = end.subtract(start);
        if (!slab(start.x, d.x, minX, maxX, t) || !slab(start.y, d.y, minY, maxY, t) || !slab(start.z, d.z, minZ, maxZ, t)) return Optional.empty();
        return Optional.of(start.add(d.scale(t[0])));
    }

    private static boolean slab(double origin, double delta, double min, double max, double[] t) {
        if (Math.abs(delta) < 1.0E-12) return origin >= min && origin <= max;
        double a = (min - origin) / delta, b = (max - origin) / delta;
        t[0] = Math.max(t[0], Math.min(a, b));
        t[1] = Math.min(t[1], Math.max(a, b));
        return t[0] <= t[1];
    }

    @Override public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
