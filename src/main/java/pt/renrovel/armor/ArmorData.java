/*
 * Keeps the per-piece state of quantum armour in one "quantum_armor" compound inside the stack's
 * custom data: stored QF, enabled and visor flags, a UUID, an active bit mask and three module
 * stacks. Each writer reads a copy of that compound, changes a key and writes the whole compound
 * back. A stack whose item is not a QuantumArmorItem reads as zero capacity, and most writers
 * ignore it, though ensureId still tags it. Saving modules also mirrors one colour per slot into
 * custom model data, which color() reads back.
 */
package pt.renrovel.armor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Shared QF, state and identity for an armour piece.
 */
public final class ArmorData {
    /**
     * Returns a copy, or an empty compound when absent, so edits do not reach the stack until
     * write().
     */
    private static CompoundTag data(ItemStack s) {
        return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty("quantum_armor");
    }

    private static void write(ItemStack s, CompoundTag value) {
        CustomData.update(DataComponents.CUSTOM_DATA, s, root -> root.put("quantum_armor", value));
    }

    public static ArmorKind kind(ItemStack s) {
        return s.getItem() instanceof QuantumArmorItem a ? a.kind : null;
    }

    public static long capacity(ItemStack s) {
        ArmorKind k = kind(s);
        return k == null ? 0 : k.capacity;
    }

    public static long energy(ItemStack s) {
        // Clamped on read as well, so a stored 300000 on a helmet reads as 256000, and any value
        // on a non-armour stack reads as 0.
        return Math.clamp(data(s).getLongOr("qf", 0L), 0, capacity(s));
    }

    public static void energy(ItemStack s, long value) {
        if (kind(s) == null) return;
        CompoundTag d = data(s);
        d.putLong("qf", Math.clamp(value, 0, capacity(s)));
        write(s, d);
    }

    /**
     * A negative cost throws. Too little energy or a non-armour stack returns false and leaves the
     * stack unchanged. Example: 100 QF and a cost of 64 leave 36.
     */
    public static boolean spend(ItemStack s, long cost) {
        if (cost < 0) throw new IllegalArgumentException("negative QF");
        long e = energy(s);
        if (kind(s) == null || e < cost) return false;
        energy(s, e - cost);
        return true;
    }

    /**
     * Absent flags default to true, so a new piece starts enabled with its visor on.
     */
    public static boolean enabled(ItemStack s) {return data(s).getBooleanOr("enabled", true);}
    public static boolean visor(ItemStack s) {return data(s).getBooleanOr("visor", true);}

    public static void toggle(ItemStack s, boolean visor) {
        if (kind(s) == null) return;
        CompoundTag d = data(s);
        d.putBoolean(visor ? "visor" : "enabled", visor ? !visor(s) : !enabled(s));
        write(s, d);
    }

    /**
     * A missing or unparseable id yields null instead of an exception.
     */
    public static UUID id(ItemStack s) {
        try { return UUID.fromString(data(s).getStringOr("id", "")); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * The first call stores a random UUID; later calls return that same value.
     */
    public static UUID ensureId(ItemStack s) {
        UUID id = id(s);
        if (id == null) {
            id = UUID.randomUUID();
            CompoundTag d = data(s);
            d.putString("id", id.toString());
            write(s, d);
        }
        return id;
    }

    public static int active(ItemStack s) {
        return data(s).getIntOr("active", 0);
    }

    public static void active(ItemStack s, int bits) {
        if (kind(s) != null && active(s) != bits) {
            CompoundTag d = data(s);
            d.putInt("active", bits);
            write(s, d);
        }
    }

    public static final int SLOTS = 3;
    public static final int VISOR_ACTIVE = 1 << 14;

    /**
     * Returns SLOTS entries; a missing or undecodable module reads as EMPTY, and decode problems
     * are discarded.
     */
    public static List<ItemStack> modules(ItemStack s, Level level) {
        ValueInput in = TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data(s));
        ArrayList<ItemStack> result = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++)
            result.add(in.read("module_" + i, ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        return result;
    }

    public static void modules(ItemStack s, Level level, List<ItemStack> modules) {
        // Ignored unless the stack is armour and exactly SLOTS modules are given; a failed
        // encoding throws from getOrThrow.
        if (kind(s) == null || modules.size() != SLOTS) return;
        CompoundTag d = data(s);
        RegistryOps<Tag> ops = level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ArrayList<Integer> colors = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            ItemStack st = modules.get(i);
            d.put("module_" + i, ItemStack.OPTIONAL_CODEC.encodeStart(ops, st.copy()).getOrThrow());
            colors.add(st.getItem() instanceof ArmorModuleItem item ? item.module.color : 0x667E91);
        }
        write(s, d);

        // Module colours are exposed to the item model as custom model data colours.
        CustomModelData before = s.getOrDefault(DataComponents.CUSTOM_MODEL_DATA, CustomModelData.EMPTY);
        // Other custom model data lists are kept. The colour list has one entry per slot, so the
        // colour index equals the slot index.
        s.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                before.floats(), before.flags(), before.strings(), colors));
    }

    public static int color(ItemStack s, int slot) {
        CustomModelData data = s.getOrDefault(
                DataComponents.CUSTOM_MODEL_DATA, CustomModelData.EMPTY);
        Integer color = data.getColor(slot);
        // Falls back to the same default colour used for empty slots when nothing is stored at
        // that index.
        return color == null ? 0x667E91 : color;
    }

    /**
     * Example: with SPEED in slot 0 of boots, another SPEED item of any level is refused for slot
     * 1 but accepted for slot 0, because the target slot is skipped so that a module can be
     * replaced.
     */
    public static boolean accepts(ItemStack armor, Level level, int slot, ItemStack module) {
        ArmorKind kind = kind(armor);
        if (kind == null || slot < 0 || slot >= SLOTS
                || !(module.getItem() instanceof ArmorModuleItem next) || !next.module.accepts(kind)) return false;
        List<ItemStack> installed = modules(armor, level);
        for (int i = 0; i < SLOTS; i++)
            if (i != slot && installed.get(i).getItem() instanceof ArmorModuleItem other
                    && other.module == next.module) return false;
        return true;
    }

    private ArmorData() {
    }
}
