// Stand-in for Minecraft's BlockBehaviour: a block's settings and the behaviour blocks override.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    public Properties properties() { return properties; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }

    public static final class Properties {
        ResourceKey<Block> id;
        float strength;
        boolean occludes = true;
        ToIntFunction<BlockState> light = state -> 0;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        /**
         * Keeps a single value; Minecraft sets both the destroy time and the explosion resistance
         * from it.
         */
        public Properties strength(float strength) { this.strength = strength; return this; }
        public Properties noOcclusion() { occludes = false; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { this.light = light; return this; }

        public ResourceKey<Block> id() { return id; }
        public int lightEmission(BlockState state) { return light.applyAsInt(state); }
    }
}
