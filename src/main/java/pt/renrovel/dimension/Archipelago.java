/*
 * Computes a density field for floating islands from world coordinates alone. Space is split into
 * jittered grid cells, each holding one main island whose kind comes from a hash of the cell. A
 * finer grid adds low islands, each main island gets two small fragments, and a large island sits
 * at the centre. density takes the maximum of the body values of all islands, so land is positive
 * and overlapping islands merge.
 */
package pt.renrovel.dimension;

/** Floating islands and a rim around the origin. The density field depends
 * only on world coordinates. */
public final class Archipelago {
    public static final int RUINS = 0, GARDENS = 1, CITY = 2, CRYSTALS = 3, RIM = 4;
    public static final int SPACING = 192, LOW_SPACING = 96, ENTRY_X = 960, ENTRY_Z = 0, RIM_RADIUS = 384;
    /**
     * One name per kind constant, listed in the constants' order from RUINS to RIM.
     */
    public static final String[] BIOMES = {
            "ruined_islands", "reclaimed_gardens", "inhabited_city", "crystal_fields", "singularity_rim"
    };

    private Archipelago() {}

    /**
     * Deterministic mix of cell coordinates and salt. The shifts and multiplications spread bits
     * so that neighbouring cells get unrelated values, and each caller passes its own salt so that
     * kind, main-island and low-island draws differ.
     */
    public static long hash(int x, int z, long salt) {
        long h = x * 341873128712L + z * 132897987541L + salt;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    /**
     * Rounds to the nearest multiple of spacing. With 192, x from -96 to 95 is cell 0, 96 gives 1
     * and -97 gives -1.
     */
    public static int cell(int x, int spacing) {
        return Math.floorDiv(x + spacing / 2, spacing);
    }

    public static int kind(int x, int z) {
        // Anything closer than 384 blocks to the origin is rim, checked before any cell lookup.
        if ((long) x * x + (long) z * z < (long) RIM_RADIUS * RIM_RADIUS) return RIM;
        int cx = cell(x, SPACING), cz = cell(z, SPACING);
        if (cx == 5 && cz == 0) return GARDENS;
        // Hash modulo 7 gives city with chance 1 in 7, and gardens, ruins and crystals 2 in 7
        // each.
        int type = switch (Math.floorMod(hash(cx, cz, 7311954L), 7)) {
            case 0 -> CITY;
            case 1, 2 -> GARDENS;
            case 3, 4 -> RUINS;
            default -> CRYSTALS;
        };
        // No cities in the cells closest to the origin.
        if (type == CITY && (long) cx * cx + (long) cz * cz < 9) type = RUINS;
        return type;
    }

    public record Island(int x, int z, int radius, int top, int depth) {}

    public static Island main(int cx, int cz) {
        // Cell (5,0) is the fixed entry island at ENTRY_X, ENTRY_Z, matching the gardens override
        // in kind.
        if (cx == 5 && cz == 0) return new Island(ENTRY_X, ENTRY_Z, 78, 118, 54);
        long h = hash(cx, cz, 44217L);
        // The centre jitters by -9..9 blocks. Radius is 48..72, top 100..142 and depth 35..58,
        // while city islands get radius 82 and top 112.
        int x = cx * SPACING + Math.floorMod(h, 19) - 9;
        int z = cz * SPACING + Math.floorMod(h >>> 12, 19) - 9;
        // Kind is taken at the cell centre, so cells whose centre lies in the rim, such as (1,1)
        // at about 272 blocks, are never cities.
        int kind = kind(cx * SPACING, cz * SPACING);
        return new Island(x, z, kind == CITY ? 82 : 48 + Math.floorMod(h >>> 21, 25),
                kind == CITY ? 112 : 100 + Math.floorMod(h >>> 30, 43), 35 + Math.floorMod(h >>> 39, 24));
    }

    public static Island low(int cx, int cz) {
        long h = hash(cx, cz, 88319L);
        // Low islands use the 96-block grid with -8..8 jitter, radius 23..32, top 51..63 and depth
        // 19..28.
        return new Island(cx * LOW_SPACING + Math.floorMod(h, 17) - 8,
                cz * LOW_SPACING + Math.floorMod(h >>> 14, 17) - 8,
                23 + Math.floorMod(h >>> 27, 10), 51 + Math.floorMod(h >>> 35, 13),
                19 + Math.floorMod(h >>> 45, 10));
    }

    /** Positive inside land, clamped to [-8, 8]. Top and bottom surfaces use
     * separate curves. */
    public static float body(Island island, int x, int y, int z, float rough) {
        // The z distance is stretched by 1.06, making islands slightly shorter along z; r is
        // distance divided by radius.
        double dx = x - island.x, dz = (z - island.z) * 1.06;
        double r = Math.sqrt(dx * dx + dz * dz) / island.radius;
        if (r > 1.12) return -8.0F;
        double edge = 1.0 - r + rough * 0.035;
        double top = island.top - 6.0 * Math.pow(Math.min(1.0, r), 4.0) + rough * 1.6;
        double erosion = rough * (3.0 + Math.min(1.0, r) * 6.0);
        double bottom = island.top - island.depth * Math.pow(Math.max(0.0, 1.0 - r), 0.52) + erosion;
        // Minimum of the edge, top and bottom terms. With radius 78, top 118, depth 54 and rough 0
        // at the centre, bottom is 64, and at y 100 the value is min(9, 4.5, 9) = 4.5.
        return (float) Math.max(-8.0, Math.min(8.0, Math.min(edge * 9.0, Math.min((top - y) / 4.0, (y - bottom) / 4.0))));
    }

    public static float density(int x, int y, int z, float rough) {
        if (y < 16 || y > 208) return -8.0F;
        Island main = main(cell(x, SPACING), cell(z, SPACING));
        Island low = low(cell(x, LOW_SPACING), cell(z, LOW_SPACING));
        float result = Math.max(body(main, x, y, z, rough), body(low, x, y, z, rough));
        // Two small fragments, mirrored about the main island's centre, sit below its top with
        // roughness scaled by 0.4.
        if (y > 18 && y < main.top - 20) for (int sign = -1; sign <= 1; sign += 2) {
            Island fragment = new Island(main.x + sign * main.radius * 3 / 4,
                    main.z + sign * main.radius / 4, 7,
                    main.top - main.depth * 2 / 3 - 10, 10);
            result = Math.max(result, body(fragment, x, y, z, rough * 0.4F));
        }
        // The central island ends at r 1.12, about 155 blocks along x, so the 160-block gate cuts
        // off no land.
        if ((long) x * x + (long) z * z < 160L * 160L)
            result = Math.max(result, body(new Island(0, 0, 138, 154, 72), x, y, z, rough));
        return result;
    }
}
