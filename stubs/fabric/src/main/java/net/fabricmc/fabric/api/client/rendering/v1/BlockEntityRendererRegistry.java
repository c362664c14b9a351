// Stand-in for Fabric API's BlockEntityRendererRegistry.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRendererRegistry {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E extends BlockEntity, S extends BlockEntityRenderState> void register(BlockEntityType<E> type,
            BlockEntityRendererProvider<? super E, S> provider) {
        BlockEntityRenderers.register(type, (BlockEntityRendererProvider) provider);
    }

    private BlockEntityRendererRegistry() {}
}
