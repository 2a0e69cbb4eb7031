/*
 * Turns upgrade levels into machine figures: energy per cycle, cycle length, buffer size and input
 * size. It also finds the highest module level per family and checks that a cycle matches some
 * single-family setting.
 */
package pt.renrovel.machine;

public final class UpgradeStats {
    public static int energy(int baseRf, int efficiency) {
        int percent = switch (Math.clamp(efficiency, 0, 5)) {
            case 1 -> 75;
            case 2 -> 60;
            case 3 -> 45;
            case 4 -> 30;
            case 5 -> 20;
            default -> 100;
        };
        // Rounds up, so 7 RF at level 1 gives (525 + 99)/100 = 6.
        return Math.toIntExact(((long) baseRf * percent + 99) / 100);
    }

    public static int ticks(int baseTicks, int speed) {
        // Halves per level up to 16 times shorter, so 100 ticks at speed 3 gives 12; level 5 is
        // always 1.
        return speed >= 5 ? 1 : Math.max(1, baseTicks / (1 << Math.clamp(speed, 0, 4)));
    }

    public static int capacity(int level) {
        return level >= 5 ? 64 : 1 << Math.clamp(level, 0, 4);
    }

    public static int workBuffer(int speed) {
        return speed >= 5 ? 64 : speed == 4 ? 8 : speed == 3 ? 2 : 1;
    }

    public static int input(int speed, int capacity) {
        // Speed gives 2, 4 and 8 at levels 2 to 4 and 32 at level 5; the larger of that and the
        // capacity figure wins.
        return Math.max(capacity(capacity), speed >= 5 ? 32 : speed >= 2 ? 1 << speed - 1 : 1);
    }

    public static int level(MachineUpgrade[] modules, MachineUpgrade family) {
        int result = 0;
        for (var module : modules) {
            // Null slots are skipped, and the result is 0 when no module of the family is present.
            if (module != null && module.is(family)) result = Math.max(result, module.level());
        }
        return result;
    }

    public static int buffer(MachineUpgrade[] modules) {
        return Math.max(
                capacity(level(modules, MachineUpgrade.CAPACITY)),
                workBuffer(level(modules, MachineUpgrade.SPEED))
        );
    }

    public static boolean validCycle(int baseRf, int baseTicks, int rf, int ticks) {
        for (int speed = 0; speed <= 5; speed++) {
            for (int efficiency = 0; efficiency <= 5; efficiency++) {
                // Only pairs from no upgrade or from one family alone can pass; pairs with both
                // speed and efficiency above zero are never tried.
                if ((speed <= 0 || efficiency <= 0)
                        && rf == energy(baseRf, efficiency)
                        && ticks == ticks(baseTicks, speed)) return true;
            }
        }
        return false;
    }

    private UpgradeStats() {}
}
