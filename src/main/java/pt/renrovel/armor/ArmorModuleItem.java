/*
 * An item bound to one module type at a fixed level, which ArmorMenu uses to price it.
 */
package pt.renrovel.armor;

import net.minecraft.world.item.Item;

public final class ArmorModuleItem extends Item {
    public final ArmorModule module;
    public final int level;
    public ArmorModuleItem(Properties p, ArmorModule module, int level) {super(p); this.module = module; this.level = level;}
}
