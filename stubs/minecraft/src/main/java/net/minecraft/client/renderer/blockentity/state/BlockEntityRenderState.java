// Stand-in for Minecraft's BlockEntityRenderState: what a block entity renderer extracted for one frame.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockPos blockPos = new BlockPos(0, 0, 0);
    public BlockState blockState;
    public int lightCoords;
}
