package pt.renrovel.fluid;

/** Recipe ids start at 1; any id outside the range maps to no recipe. */
public enum MagmaRecipe {
    COBBLESTONE("cobblestone", 32),
    STONE("stone", 16),
    NETHERRACK("netherrack", 8);

    public final String item;
    public final int matter;

    MagmaRecipe(String item, int matter) {
        this.item = item;
        this.matter = matter;
    }

    /**
     * Ids follow declaration order from 1, so reordering or inserting constants renumbers the
     * later ones.
     */
    public int id() {
        return ordinal() + 1;
    }

    public static MagmaRecipe from(int id) {
        return id < 1 || id > values().length ? null : values()[id - 1];
    }
}
