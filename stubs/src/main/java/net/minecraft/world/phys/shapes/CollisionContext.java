// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() { return EMPTY; }
    /**
     * Ignores the entity and returns EMPTY, unlike Minecraft, which builds an entity-aware
     * context.
     */
    static CollisionContext of(Entity entity) { return EMPTY; }
}
