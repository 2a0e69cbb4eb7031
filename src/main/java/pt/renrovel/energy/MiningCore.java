/*
 * A batch core with 512,000 capacity, 2,048 input and 1,572,864 as its third argument.
 */
package pt.renrovel.energy;

public final class MiningCore extends BatchCore {
    public static final int CAPACITY = 512_000;
    public static final int INPUT = 2_048;

    public MiningCore() {
        super(CAPACITY, INPUT, 3 * 512 * 1024);
    }
}
