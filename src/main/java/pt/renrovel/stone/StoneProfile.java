/*
 * Lists the stone types a generator can make, each with its output item name, tier, energy and
 * tick counts, and converts them to and from 1-based ids for syncing.
 */
package pt.renrovel.stone;

public enum StoneProfile {
    COBBLESTONE("cobblestone", 1, 16, 20), STONE("stone", 1, 32, 40), GRAVEL("gravel", 1, 32, 40),
    SAND("sand", 1, 48, 60), GRANITE("granite", 2, 64, 60), DIORITE("diorite", 2, 64, 60),
    ANDESITE("andesite", 2, 64, 60), BASALT("basalt", 3, 128, 80), DEEPSLATE("cobbled_deepslate", 3, 192, 100);
    public final String item; public final int tier; public final int energy; public final int ticks;
    StoneProfile(String item, int tier, int energy, int ticks) { this.item = item; this.tier = tier; this.energy = energy; this.ticks = ticks; }
    public int id() { return ordinal() + 1; }
    /**
     * Any id out of range, including 0, falls back to COBBLESTONE. For example, id 9 is DEEPSLATE
     * and id 10 falls back.
     */
    public static StoneProfile from(int id) { return id >= 1 && id <= values().length ? values()[id - 1] : COBBLESTONE; }
}
