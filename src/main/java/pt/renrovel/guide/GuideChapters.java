/*
 * Defines the guide's fixed chapters and goals and reads a player's progress bitmask against them.
 * GOALS lists the goals in chapter order, and a goal's position in that list is its bit in the
 * mask. GuideMenu uses next to open the first unfinished chapter and each goal's recipe string to
 * build a preview.
 */
package pt.renrovel.guide;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import pt.renrovel.RenroVel;

public final class GuideChapters {
    /**
     * item is a registry id used for the icon; recipe is a recipe id, the marker "infusion", or
     * empty for no preview.
     */
    public record Goal(String id, String item, String recipe) {
        public ItemStack icon() { return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item))); }
        public Identifier advancement() { return RenroVel.id("guide/" + id); }
    }
    public record Chapter(String id, List<Goal> goals) {}

    /**
     * Vanilla goals have an empty recipe, so they show no preview.
     */
    private static Goal vanilla(String name) { return new Goal(name, "minecraft:" + name, ""); }

    /**
     * Machine goals use the same id for the item and its recipe.
     */
    private static Goal machine(String name) {
        return new Goal(name, "renrovel:" + name, "renrovel:" + name);
    }

    public static final List<Chapter> ALL = List.of(
            new Chapter("prepare", List.of(vanilla("iron_ingot"), vanilla("copper_ingot"),
                    vanilla("redstone"), vanilla("coal"))),
            new Chapter("power", List.of(machine("combustion_generator"), machine("initial_cell"))),
            new Chapter("crystal", List.of(vanilla("amethyst_shard"), machine("quantum_infuser"),
                    new Goal("quantum_crystal", "renrovel:quantum_crystal", "infusion"))),
            new Chapter("resonance", List.of(machine("quantum_resonator"), machine("amethyst_matrix"))),
            new Chapter("storage", List.of(machine("quantum_cable"), machine("quantum_storage"),
                    machine("quantum_controller"), machine("quantum_terminal"))),
            new Chapter("processing", List.of(machine("quantum_crusher"), machine("quantum_furnace"))),
            new Chapter("farm", List.of(machine("quantum_cultivator"), machine("fertilizer_module"))),
            new Chapter("crafting", List.of(machine("blank_pattern"), machine("quantum_assembler"),
                    new Goal("encoded_pattern", "renrovel:encoded_pattern", ""))),
            new Chapter("next", List.of(machine("industrial_conversion_kit"),
                    machine("cryogenic_mixer"), machine("quantum_forestry"),
                    machine("quantum_mining"))),
            new Chapter("echo", List.of(machine("quantum_echo_chamber"), machine("echo_emitter"),
                    machine("echo_coil"), machine("quantum_ranch"))),
            new Chapter("fishing", List.of(machine("quantum_fishing_pod"), machine("quantum_bait"))));

    /**
     * The 11 chapters hold 32 goals in all, exactly the bits of an int mask, so goal 31 uses the
     * sign bit; another goal would need a wider mask.
     */
    public static final List<Goal> GOALS = ALL.stream().flatMap(c -> c.goals().stream()).toList();

    public static int index(Goal goal) { return GOALS.indexOf(goal); }
    /**
     * Example: redstone has index 2, so it is complete when bit 1 << 2 = 4 is set in mask.
     */
    public static boolean complete(int mask, Goal goal) { return (mask & (1 << index(goal))) != 0; }

    public static int count(int mask, Chapter chapter) {
        return (int) chapter.goals().stream().filter(g -> complete(mask, g)).count();
    }

    /**
     * Returns the first chapter with an unfinished goal, or the last chapter once every goal is
     * done.
     */
    public static int next(int mask) {
        for (int n = 0; n < ALL.size(); n++)
            if (count(mask, ALL.get(n)) < ALL.get(n).goals().size()) return n;
        return ALL.size() - 1;
    }

    private GuideChapters() {}
}
