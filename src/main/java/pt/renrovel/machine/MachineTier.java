/*
 * Lists machine tiers with their number and upgrade slot count. MachineUpgrades sizes its module
 * check by upgradeSlots, and MachineUpgrade.allowed sets each tier's highest level.
 */
package pt.renrovel.machine;

public enum MachineTier {
    BASIC(1, 1),
    INDUSTRIAL(2, 2),
    QUANTUM(3, 3);

    private final int number;
    private final int upgradeSlots;

    MachineTier(int number, int upgradeSlots) {
        this.number = number;
        this.upgradeSlots = upgradeSlots;
    }

    public int number() { return number; }

    public int upgradeSlots() { return upgradeSlots; }
}
