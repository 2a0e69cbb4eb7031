/*
 * Fixes, for four mobs, the sample item that stands for the mob together with its matter, energy
 * and tick costs. Ids run from one, so zero can mean "none". Every lookup scans the constants in
 * declaration order and returns the first match, or null when nothing matches.
 */
package pt.renrovel.echo;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Fixed sample items and their costs for a few mobs. */
public enum EchoProfile {
    /**
     * In every row energy is matter times 1024, for example 8 × 1024 = 8192.
     */
    ZOMBIE(Items.ROTTEN_FLESH, EntityTypes.ZOMBIE, 8, 8192, 240),
    SKELETON(Items.BONE, EntityTypes.SKELETON, 16, 16384, 320),
    SPIDER(Items.STRING, EntityTypes.SPIDER, 12, 12288, 280),
    CREEPER(Items.GUNPOWDER, EntityTypes.CREEPER, 24, 24576, 400);

    public final Item sample;
    public final EntityType<? extends Mob> type;
    public final int matter;
    public final int energy;
    public final int ticks;

    EchoProfile(Item sample, EntityType<? extends Mob> type, int matter, int energy, int ticks) {
        this.sample = sample;
        this.type = type;
        this.matter = matter;
        this.energy = energy;
        this.ticks = ticks;
    }

    public int id() {
        // ZOMBIE gives 1 and CREEPER gives 4.
        return ordinal() + 1;
    }

    public static EchoProfile byId(int id) {
        // The inverse of id: byId(2) gives SKELETON, while 0, negative values and anything above 4
        // give null.
        return id > 0 && id <= values().length ? values()[id - 1] : null;
    }

    public static EchoProfile sample(ItemStack stack) {
        for (EchoProfile profile : values()) if (stack.is(profile.sample)) return profile;
        return null;
    }

    public static EchoProfile forType(EntityType<?> type) {
        for (EchoProfile profile : values()) if (type == profile.type) return profile;
        return null;
    }

    /** Items accepted as feed material. */
    public static boolean feed(ItemStack stack) {
        // Only these four stone variants count.
        return stack.is(Items.COBBLESTONE) || stack.is(Items.STONE)
                || stack.is(Items.DEEPSLATE) || stack.is(Items.COBBLED_DEEPSLATE);
    }
}
