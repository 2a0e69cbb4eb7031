/*
 * Lists upgrades by family id (1 efficiency, 2 speed, 3 capacity) and level. The order is NONE,
 * then one group of three per level, so code and of can compute positions arithmetically.
 */
package pt.renrovel.machine;

public enum MachineUpgrade {
    NONE(0),
    EFFICIENCY(1),
    SPEED(2),
    CAPACITY(3),
    EFFICIENCY_2(1, 2),
    SPEED_2(2, 2),
    CAPACITY_2(3, 2),
    EFFICIENCY_3(1, 3),
    SPEED_3(2, 3),
    CAPACITY_3(3, 3),
    EFFICIENCY_4(1, 4),
    SPEED_4(2, 4),
    CAPACITY_4(3, 4),
    EFFICIENCY_5(1, 5),
    SPEED_5(2, 5),
    CAPACITY_5(3, 5);

    private final int id;
    private final int level;

    MachineUpgrade(int id) {
        // One-argument members are level 1, and NONE is level 0.
        this(id, id == 0 ? 0 : 1);
    }

    MachineUpgrade(int id, int level) {
        this.id = id;
        this.level = level;
    }

    public int id() { return id; }

    public int level() { return level; }

    public int code() { return ordinal(); }

    public MachineUpgrade family() { return values()[id]; }

    /**
     * Compares families only and ignores level; NONE matches nothing, not even itself.
     */
    public boolean is(MachineUpgrade other) { return id != 0 && id == other.id; }

    public boolean allowed(MachineTier tier) {
        // BASIC takes levels up to 2, INDUSTRIAL up to 4 and QUANTUM up to 5.
        return level <= (tier == MachineTier.BASIC ? 2 : tier == MachineTier.INDUSTRIAL ? 4 : 5);
    }

    public static MachineUpgrade of(MachineUpgrade family, int level) {
        // The index is 1 + (level-1)*3 + id - 1, so SPEED at level 3 gives 8, which is SPEED_3.
        // Levels above 5 clamp to 5.
        return level <= 0 || family == NONE ? NONE : values()[1 + (Math.clamp(level, 1, 5) - 1) * 3 + family.id - 1];
    }

    public static MachineUpgrade[] levelOneValues() {
        return new MachineUpgrade[]{NONE, EFFICIENCY, SPEED, CAPACITY};
    }

    public static MachineUpgrade fromId(int id) {
        return id >= 0 && id <= 3 ? values()[id] : NONE;
    }

    public static MachineUpgrade fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : NONE;
    }
}
