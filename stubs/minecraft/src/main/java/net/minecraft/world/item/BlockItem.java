// Stand-in for Minecraft's BlockItem: places its block where the player clicks.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        registerBlock(block, this);
    }

    public Block getBlock() { return block; }

    /**
     * Unlike Minecraft, only air counts as replaceable here, and a successful placement never
     * shrinks the held stack or plays a sound.
     */
    @Override public InteractionResult useOn(UseOnContext context) {
        var place = new BlockPlaceContext(context);
        var level = place.getLevel();
        var pos = place.getClickedPos();
        if (level.getBlockState(pos).getBlock() != Blocks.AIR || !level.hasChunkAt(pos)) return InteractionResult.FAIL;
        var state = block.getStateForPlacement(place);
        if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL | 8)) return InteractionResult.FAIL;
        block.setPlacedBy(level, pos, state, place.getPlayer(), place.getItemInHand());
        return InteractionResult.SUCCESS;
    }
}
