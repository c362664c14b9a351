// Stand-in for Minecraft's Blocks: air, which fills every place no block was set.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Blocks {
    private static final ResourceKey<Block> AIR_KEY = ResourceKey.create(Registries.BLOCK, Identifier.parse("air"));
    public static final Block AIR = Registry.register(BuiltInRegistries.BLOCK, AIR_KEY, new Block(Block.Properties.of().setId(AIR_KEY)));

    private Blocks() {}
}
