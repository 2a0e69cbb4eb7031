/*
 * A batch core preset with 128,000 capacity and 1,024 input.
 */
package pt.renrovel.energy;

public final class FishingCore extends BatchCore {
    public static final int CAPACITY = 128_000;
    public static final int INPUT = 1_024;

    public FishingCore() {
        super(CAPACITY, INPUT);
    }
}
