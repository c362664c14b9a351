// Stand-in for Minecraft's BlockEntityRenderer: extracts a render state from a block entity, then submits geometry.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    default void extractRenderState(T entity, S state, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay breaking) {
        state.blockPos = entity.getBlockPos();
        state.blockState = entity.getBlockState();
        // Light here is the block's own emission with full sky light, while Minecraft samples the
        // level's block and sky light at the position.
        state.lightCoords = entity.getLevel() == null ? LightTexture.FULL_BRIGHT
                : LightTexture.pack(entity.getLevel().getBlockState(entity.getBlockPos()).getLightEmission(), 15);
    }

    void submit(S state, PoseStack poses, SubmitNodeCollector collector, CameraRenderState camera);

    default boolean shouldRenderOffScreen() { return false; }

    default int getViewDistance() { return 64; }

    default boolean shouldRender(T entity, Vec3 camera) {
        return Vec3.atCenterOf(entity.getBlockPos()).distanceToSqr(camera) < (double) getViewDistance() * getViewDistance();
    }
}
