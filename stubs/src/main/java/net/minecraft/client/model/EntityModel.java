// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** A model of parts posed from a render state; setupAnim starts from the baked pose. */
public abstract class EntityModel<S> {
    protected final ModelPart root;

    protected EntityModel(ModelPart root) { this.root = root; }

    public void setupAnim(S state) { root.resetPose(); }
}
