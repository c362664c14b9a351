// Stand-in for Minecraft's Level: block states and block entities by position, and the game time.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.parse("overworld"));
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final boolean clientSide;
    protected long gameTime;

    protected Level(boolean clientSide) { this.clientSide = clientSide; }

    public boolean isClientSide() { return clientSide; }
    /**
     * Always the overworld in this stub; Minecraft's Level reports the dimension it was created
     * for.
     */
    public ResourceKey<Level> dimension() { return OVERWORLD; }
    public long getGameTime() { return gameTime; }
    public WorldBorder getWorldBorder() { return border; }
    public HolderLookup.Provider registryAccess() { return HolderLookup.Provider.BUILT_IN; }

    public abstract boolean hasChunkAt(BlockPos pos);

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public Collection<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }
    public Map<BlockPos, BlockState> blocks() { return Map.copyOf(blocks); }

    /** Sets a state; a block entity comes and goes with the block that has one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        if (state.getBlock() == Blocks.AIR) blocks.remove(pos); else blocks.put(pos.immutable(), state);
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            entity.setRemoved();
            entity = null;
        }
        if (entity != null) entity.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock block) {
            entity = block.newBlockEntity(pos.immutable(), state);
            blockEntities.put(pos.immutable(), entity);
            entity.setLevel(this);
        }
        // Only the client flag is read here; Minecraft's setBlock also uses the other flags for
        // neighbour updates, lighting and heightmaps.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }

    /**
     * Empty here; in Minecraft this method is abstract and each kind of level implements it.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState next, int flags) {}

    /** Drops every block entity, as unloading the level does. */
    public void unload() {
        blockEntities.values().forEach(BlockEntity::setRemoved);
        blockEntities.clear();
    }
}
