/*
 * Scales base by (4 + tier)/4, rounded up, with tier clamped to 0..3: base 10 at tier 3 gives 18.
 */
package pt.renrovel.machine;

public final class SampleCosts {
    public static int cost(int base, int tier) {
        return Math.toIntExact(((long)base * (4 + Math.clamp(tier, 0, 3)) + 3) / 4);
    }

    private SampleCosts() {}
}
