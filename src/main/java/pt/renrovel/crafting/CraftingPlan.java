/*
 * Turns a target pattern and quantity into an ordered multi-step crafting plan and persists it.
 * preview converts the View's patterns into DependencyPlanner recipes over item variants and caps
 * storage stock. It then lets DependencyPlanner choose steps and report raw shortfalls. Each step
 * points back to its pattern by provider position and slot, which uses, energyCost and timeTicks
 * read, and save and load round-trip steps with bounds checks.
 */
package pt.renrovel.crafting;

import java.util.Optional;

import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import pt.renrovel.network.TerminalNetwork;

/**
 * operations comes from the planner in preview and is the sum of step counts after load.
 */
public record CraftingPlan(java.util.List<DependencyPlanner.Step<CraftingPlan.Link>> steps, int operations) {
    /** Identifies a pattern by its provider position and slot. */
    public record Link(BlockPos pos, int slot, CraftingPattern pattern) {
        /**
         * Takes an immutable copy of the position so a mutable BlockPos passed in cannot change
         * the link later.
         */
        public Link { pos = pos.immutable(); }
    }

    public record Preview(DependencyPlanner.Status status, CraftingPlan plan,
            java.util.List<CraftingNetwork.Requirement> raw) {}

    /**
     * Steps are copied into an unmodifiable list.
     */
    public CraftingPlan { steps = java.util.List.copyOf(steps); }

    public static Preview preview(ServerLevel level, CraftingNetwork.View view,
            CraftingNetwork.PatternRef target, int quantity) {
        var recipes = new java.util.ArrayList<DependencyPlanner.Recipe<ItemVariant, Link>>();
        // An unsupported target reports UNSUPPORTED, and a target whose pattern no longer resolves
        // reports LIMIT, both with an empty plan and no raw list.
        if (!target.machine().supportsPattern(target.pattern())) return new Preview(
                DependencyPlanner.Status.UNSUPPORTED, new CraftingPlan(java.util.List.of(), 0),
                java.util.List.of());
        for (CraftingNetwork.PatternRef ref : view.patterns()) {
            // Only patterns the target's own machine supports are offered to the planner as
            // sub-recipes.
            if (target.machine().supportsPattern(ref.pattern())) recipe(level, ref).ifPresent(recipes::add);
        }
        var root = recipe(level, target);
        if (root.isEmpty()) return new Preview(DependencyPlanner.Status.LIMIT,
                new CraftingPlan(java.util.List.of(), 0), java.util.List.of());
        var stock = new java.util.LinkedHashMap<ItemVariant, Integer>();
        for (TerminalNetwork.Entry entry : view.storage().entries()) {
            ItemStack s = entry.stack();
            // Stock per variant is capped at 262144 both per entry and after merging, keeping the
            // planner's int totals small.
            stock.merge(ItemVariant.of(s), (int) Math.min(262144L, entry.amount()),
                    (a, b) -> Math.min(262144, a + b));
        }
        DependencyPlanner.Plan<ItemVariant, Link> result = DependencyPlanner.plan(
                root.get(), quantity, recipes, stock);
        return new Preview(result.status(), new CraftingPlan(result.steps(), result.operations()),
                result.raw().stream().map(r -> new CraftingNetwork.Requirement(
                        r.item().toStack(), r.needed(), r.available())).toList());
    }

    private static Optional<DependencyPlanner.Recipe<ItemVariant, Link>> recipe(
            ServerLevel level, CraftingNetwork.PatternRef ref) {
        CraftingPattern p = ref.pattern();
        Optional<PatternRecipe> resolved = p.resolve(level);
        if (resolved.isEmpty()) return Optional.empty();
        var inputs = amounts(p.samples());
        var returns = amounts(resolved.get().getRemainingItems(p.input()));
        ItemStack out = p.result();
        // The link uses the provider's pattern position, not the executing assembler's, so uses()
        // and the saved plan refer to where the pattern is stored.
        return Optional.of(new DependencyPlanner.Recipe<>(new Link(ref.provider().patternPosition(), ref.slot(), p),
                ItemVariant.of(out), out.getCount(), inputs, returns));
    }

    /**
     * Sums counts per variant in first-seen order and drops empty stacks; two plank cells and one
     * stick cell give planks 2, stick 1.
     */
    private static java.util.List<DependencyPlanner.Amount<ItemVariant>> amounts(java.util.List<ItemStack> stacks) {
        var counts = new java.util.LinkedHashMap<ItemVariant, Integer>();
        for (ItemStack s : stacks) if (!s.isEmpty()) counts.merge(ItemVariant.of(s), s.getCount(), Integer::sum);
        return counts.entrySet().stream().map(e -> new DependencyPlanner.Amount<>(e.getKey(), e.getValue())).toList();
    }

    public int energyCost(ServerLevel level) {
        long cost = 0;
        for (DependencyPlanner.Step<Link> step : steps) {
            Optional<PatternRecipe> r = step.recipe().pattern.resolve(level);
            // Steps whose pattern no longer resolves add nothing; the long sum is clamped to
            // Integer.MAX_VALUE.
            if (r.isPresent()) cost += (long) step.operations() * r.get().ticks() * r.get().cost();
        }
        return (int) Math.min(Integer.MAX_VALUE, cost);
    }

    /**
     * Same traversal as energyCost without the cost factor.
     */
    public int timeTicks(ServerLevel level) {
        long ticks = 0;
        for (DependencyPlanner.Step<Link> step : steps) {
            Optional<PatternRecipe> r = step.recipe().pattern.resolve(level);
            if (r.isPresent()) ticks += (long) step.operations() * r.get().ticks();
        }
        return (int) Math.min(Integer.MAX_VALUE, ticks);
    }

    public boolean uses(BlockPos pos, int slot) {
        return steps.stream().anyMatch(s -> s.recipe().pos.equals(pos) && s.recipe().slot == slot);
    }

    public void save(ValueOutput out) {
        out.putInt("operations", operations);
        ValueOutput.ValueOutputList list = out.childrenList("steps");
        for (DependencyPlanner.Step<Link> step : steps) {
            ValueOutput o = list.addChild();
            o.putLong("pos", step.recipe().pos.asLong());
            o.putInt("slot", step.recipe().slot);
            o.store("pattern", CraftingPattern.CODEC, step.recipe().pattern);
            o.putInt("count", step.operations());
            o.putBoolean("target", step.target());
        }
    }

    /**
     * Empty when there are no steps, or a step has an unreadable pattern, a negative slot, a count
     * outside 1..4096, lies beyond 256 steps, or pushes the running total past 4096; the saved
     * operations value is not read, the total is rebuilt from step counts.
     */
    public static Optional<CraftingPlan> load(ValueInput in) {
        var steps = new java.util.ArrayList<DependencyPlanner.Step<Link>>();
        int total = 0;
        for (ValueInput o : in.childrenListOrEmpty("steps")) {
            Optional<CraftingPattern> p = o.read("pattern", CraftingPattern.CODEC);
            int slot = o.getIntOr("slot", -1), count = o.getIntOr("count", 0);
            if (p.isEmpty() || slot < 0 || count < 1 || count > 4096
                    || steps.size() >= 256) return Optional.empty();
            if ((total += count) > 4096) return Optional.empty();
            steps.add(new DependencyPlanner.Step<>(new Link(BlockPos.of(o.getLongOr("pos", 0L)), slot, p.get()),
                    count, o.getBooleanOr("target", false)));
        }
        return steps.isEmpty() ? Optional.empty() : Optional.of(new CraftingPlan(steps, total));
    }
}
