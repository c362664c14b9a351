// Stand-in for Minecraft's BlockEntityRenderers: the renderer provider of each block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new IdentityHashMap<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> RENDERERS = new IdentityHashMap<>();

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T, S> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The renderer for a type, created once the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T, BlockEntityRenderState> renderer(BlockEntityType<?> type) {
        var provider = PROVIDERS.get(type);
        if (provider == null) return null;
        // Each renderer is built on first request and kept; Minecraft instead builds all of them
        // from the providers when resources reload.
        return (BlockEntityRenderer<T, BlockEntityRenderState>) RENDERERS.computeIfAbsent(type,
                key -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    public static boolean has(BlockEntityType<?> type) { return PROVIDERS.containsKey(type); }

    private BlockEntityRenderers() {}
}
