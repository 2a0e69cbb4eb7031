// Stand-in for Minecraft: written from this mod's calls; not the real class.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer factory of each block entity type; one per type. */
public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRenderers() {}

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider) {
        // Throws on a second renderer for the same type, while Minecraft's register simply
        // replaces the earlier one.
        if (PROVIDERS.putIfAbsent(type, provider) != null) throw new IllegalStateException("Duplicate block entity renderer for " + type);
    }

    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers() { return Map.copyOf(PROVIDERS); }
}
