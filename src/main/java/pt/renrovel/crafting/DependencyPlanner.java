/*
 * Computes a crafting plan for a requested quantity by recursive expansion: plan creates a
 * one-shot planner, craft expands a recipe's inputs through need, and need draws on positive raw
 * stock, then on surplus from earlier runs, then tries each recipe producing the item in turn. All
 * work mutates shared maps of stock, surplus and raw usage plus the step list, so need snapshots
 * that state with save and uses restore to undo a failed or unaffordable alternative. Limits and
 * dead ends throw Failure, whose status becomes the plan's status, and the partial steps and raw
 * usage are still returned.
 */
package pt.renrovel.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Plans crafting steps for a target; alternative recipes are tried against saved state and rolled back. */
public final class DependencyPlanner<K, P> {
    public static final int MAX_DEPTH = 32;
    public static final int MAX_STEPS = 256;
    /**
     * Caps the total recipe runs in a plan; plan also rejects a requested quantity above it.
     */
    public static final int MAX_OPERATIONS = 4096;
    /**
     * Ceiling for any count built by add or multiply, including running totals in the maps and the
     * material budget.
     */
    public static final int MAX_ITEMS = 262144;
    public static final int MAX_VARIANTS = 256;
    /**
     * Counts recipe attempts across the whole plan, not per item, so wide trees of alternatives
     * end in LIMIT.
     */
    public static final int MAX_TRIALS = 1024;

    public enum Status { READY, MISSING, CYCLE, LIMIT, UNSUPPORTED }

    public record Amount<K>(K item, int count) {
        public Amount { Objects.requireNonNull(item); if (count < 1) throw new IllegalArgumentException("Positive amount required"); }
    }

    public record Recipe<K, P>(P id, K result, int output, List<Amount<K>> inputs, List<Amount<K>> returns) {
        public Recipe { Objects.requireNonNull(id); Objects.requireNonNull(result);
            if (output < 1 || inputs.isEmpty()) throw new IllegalArgumentException("Invalid recipe");
            inputs = List.copyOf(inputs); returns = List.copyOf(returns); }
    }

    public record Step<P>(P recipe, int operations, boolean target) {}
    public record Requirement<K>(K item, int needed, int available) {}
    public record Plan<K, P>(Status status, List<Step<P>> steps, List<Requirement<K>> raw, int operations) {
        public Plan { steps = List.copyOf(steps); raw = List.copyOf(raw); }
    }

    /**
     * Unchecked exception used to unwind the recursion; the four-argument super call skips stack
     * trace capture and suppression.
     */
    private static final class Failure extends RuntimeException {
        final Status status;
        Failure(Status status) { super(null, null, false, false); this.status = status; }
    }

    private final List<Recipe<K, P>> recipes;
    /**
     * Caller's amounts as given, used for affordability checks and for the available figure of
     * each requirement, while physical keeps only positive counts and is drawn down.
     */
    private final Map<K, Integer> original;
    private final Map<K, Integer> physical = new LinkedHashMap<>();
    private final Map<K, Integer> surplus = new LinkedHashMap<>();
    /**
     * Raw items the plan uses, both those taken from stock and shortfalls for items no recipe
     * makes; any count above original means MISSING.
     */
    private final Map<K, Integer> raw = new LinkedHashMap<>();
    private final ArrayList<Step<P>> steps = new ArrayList<>();
    /**
     * Identities of recipes on the current expansion path; its size also serves as the recursion
     * depth.
     */
    private final Set<Identity<K>> visiting = new HashSet<>();
    private int operations;
    /**
     * Running sum of items taken from stock, charged as shortfall, produced or returned; add
     * throws LIMIT once it passes MAX_ITEMS.
     */
    private int materialBudget;
    private int trials;

    /** Structural identity of a recipe, used to detect cycles independently of the recipe id. */
    private record Identity<K>(K result, int output, Map<K, Integer> input, Map<K, Integer> returned) {}
    /**
     * Sums repeated entries, so inputs [a×1, a×1] and [a×2] give equal identities, and immutable
     * map copies make equality ignore list order.
     */
    private Identity<K> identity(Recipe<K, P> recipe) {
        var input = new HashMap<K, Integer>();
        var returned = new HashMap<K, Integer>();
        for (var amount : recipe.inputs) input.merge(amount.item, amount.count, Integer::sum);
        for (var amount : recipe.returns) returned.merge(amount.item, amount.count, Integer::sum);
        return new Identity<>(recipe.result, recipe.output, Map.copyOf(input), Map.copyOf(returned));
    }

    private record State<K, P>(Map<K, Integer> physical, Map<K, Integer> surplus, Map<K, Integer> raw,
                               List<Step<P>> steps, int operations, int budget) {}

    private DependencyPlanner(List<Recipe<K, P>> recipes, Map<K, Integer> availableRaw) {
        this.recipes = List.copyOf(recipes);
        original = Map.copyOf(availableRaw);
        availableRaw.forEach((item, count) -> { if (count > 0) physical.put(item, count); });
    }

    public static <K, P> Plan<K, P> plan(Recipe<K, P> target, int quantity,
                                         List<Recipe<K, P>> recipes, Map<K, Integer> availableRaw) {
        var planner = new DependencyPlanner<>(recipes, availableRaw);
        Status status = Status.READY;
        try {
            if (quantity < 1 || quantity > MAX_OPERATIONS) throw new Failure(Status.LIMIT);
            // Marking the target as visiting makes any nested need skip the target recipe as a
            // cycle.
            planner.visiting.add(planner.identity(target));
            // Rounds up to whole runs: 10 requested at 4 per run gives (10+3)/4 = 3 runs.
            planner.craft(target, (quantity + target.output - 1) / target.output, true);
        } catch (Failure failure) { status = failure.status; }
        // Only a plan that finished without Failure can become MISSING; need keeps an unaffordable
        // alternative instead of failing, so shortages surface here.
        if (status == Status.READY && planner.raw.entrySet().stream().anyMatch(
                entry -> entry.getValue() > availableRaw.getOrDefault(entry.getKey(), 0)))
            status = Status.MISSING;
        // Requirements are built even after a Failure, from the raw usage left in place when it
        // unwound.
        var required = new ArrayList<Requirement<K>>();
        for (var entry : planner.raw.entrySet()) required.add(new Requirement<>(entry.getKey(),
                entry.getValue(), Math.min(entry.getValue(), planner.original.getOrDefault(entry.getKey(), 0))));
        return new Plan<>(status, planner.steps, required, planner.operations);
    }

    /**
     * Sums in long so int overflow cannot wrap; any result above MAX_ITEMS aborts with LIMIT.
     */
    private static int add(int left, int right) {
        long value = (long) left + right;
        if (value > MAX_ITEMS) throw new Failure(Status.LIMIT);
        return (int) value;
    }
    private static int multiply(int left, int right) {
        long value = (long) left * right;
        if (value > MAX_ITEMS) throw new Failure(Status.LIMIT);
        return (int) value;
    }
    /**
     * Ignores zero or negative amounts and caps the distinct items one map may hold at
     * MAX_VARIANTS.
     */
    private void put(Map<K, Integer> map, K item, int amount) {
        if (amount > 0) { map.put(item, add(map.getOrDefault(item, 0), amount));
            if (map.size() > MAX_VARIANTS) throw new Failure(Status.LIMIT); }
    }
    /**
     * Takes up to amount and returns what was taken; an absent item yields 0 and leaves the map
     * unchanged, while a used-up item stays with count 0.
     */
    private int consume(Map<K, Integer> map, K item, int amount) {
        int used = Math.min(amount, map.getOrDefault(item, 0));
        if (used > 0) map.put(item, map.get(item) - used);
        return used;
    }

    private void need(K item, int count) {
        int fromPhysical = consume(physical, item, count);
        if (fromPhysical > 0) { put(raw, item, fromPhysical); materialBudget = add(materialBudget, fromPhysical); }
        count -= fromPhysical;
        count -= consume(surplus, item, count);
        if (count == 0) return;
        var choices = recipes.stream().filter(recipe -> recipe.result.equals(item)).toList();
        // An item no recipe makes is charged to raw in full with no stock left, so the final check
        // reports it as missing.
        if (choices.isEmpty()) { put(raw, item, count); materialBudget = add(materialBudget, count); return; }
        if (visiting.size() >= MAX_DEPTH) throw new Failure(Status.LIMIT);

        // Each alternative starts from this snapshot, so a rejected recipe's consumption and steps
        // do not carry into the next.
        var base = save();
        State<K, P> missingState = null;
        // Stays CYCLE unless some alternative hit a limit; if every choice is skipped as already
        // being expanded, CYCLE is thrown.
        Status realBlocker = Status.CYCLE;
        for (var recipe : choices) {
            var identity = identity(recipe);
            if (visiting.contains(identity)) continue;
            if (++trials > MAX_TRIALS) throw new Failure(Status.LIMIT);
            restore(base);
            visiting.add(identity);
            try {
                craft(recipe, (count + recipe.output - 1) / recipe.output, false);
                // Runs are rounded up and extra output stays in surplus: needing 5 at 4 per run
                // crafts 2 runs, makes 8 and leaves 3.
                if (consume(surplus, item, count) != count) throw new Failure(Status.LIMIT);
                // Affordability is judged over all raw usage so far, not only this branch.
                boolean afford = raw.entrySet().stream().noneMatch(entry ->
                        entry.getValue() > original.getOrDefault(entry.getKey(), 0));
                // Returns with the trial's state in place, so the first affordable recipe in list
                // order wins.
                if (afford) return;
                if (missingState == null) missingState = save();
            } catch (Failure failure) {
                // Other statuses from a branch are absorbed; only LIMIT changes what is thrown
                // when no alternative works.
                if (failure.status == Status.LIMIT) realBlocker = Status.LIMIT;
            } finally { visiting.remove(identity); }
        }
        // A plan that only lacks materials is preferred to failing, so plan can report MISSING
        // with its requirements.
        if (missingState != null) { restore(missingState); return; }
        restore(base);
        throw new Failure(realBlocker);
    }

    private void craft(Recipe<K, P> recipe, int count, boolean target) {
        if (count < 1 || operations + count > MAX_OPERATIONS) throw new Failure(Status.LIMIT);
        // Recipes that return items run one at a time, so each run's returned items reach surplus
        // before the next run's inputs are drawn and can be reused.
        if (!recipe.returns.isEmpty() && count > 1) { for (int i = 0; i < count; i++) craft(recipe, 1, target); return; }
        for (var input : recipe.inputs) need(input.item, multiply(input.count, count));
        // Checked again because crafting the inputs above added their own runs to operations.
        if (operations + count > MAX_OPERATIONS) throw new Failure(Status.LIMIT);
        operations += count;
        // Consecutive runs of one recipe with the same target flag merge into one step; inputs are
        // appended before their consumer, so steps read in crafting order.
        if (!steps.isEmpty() && steps.getLast().recipe.equals(recipe.id) && steps.getLast().target == target) {
            var old = steps.removeLast(); steps.add(new Step<>(recipe.id, old.operations + count, target));
        } else steps.add(new Step<>(recipe.id, count, target));
        if (steps.size() > MAX_STEPS) throw new Failure(Status.LIMIT);
        int produced = multiply(recipe.output, count);
        put(surplus, recipe.result, produced); materialBudget = add(materialBudget, produced);
        for (var returned : recipe.returns) {
            int amount = multiply(returned.count, count);
            put(surplus, returned.item, amount); materialBudget = add(materialBudget, amount);
        }
    }

    private State<K, P> save() {
        return new State<>(new LinkedHashMap<>(physical), new LinkedHashMap<>(surplus), new LinkedHashMap<>(raw),
                List.copyOf(steps), operations, materialBudget);
    }
    /**
     * Replaces contents in place, so the final fields stay the same objects.
     */
    private void restore(State<K, P> state) {
        physical.clear(); physical.putAll(state.physical); surplus.clear(); surplus.putAll(state.surplus);
        raw.clear(); raw.putAll(state.raw); steps.clear(); steps.addAll(state.steps);
        operations = state.operations; materialBudget = state.budget;
    }
}
