// Stand-in for Minecraft's Item: its settings, its name and what using it on a block does.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    /**
     * A block with no registered item gives null in this stub, unlike Minecraft, which returns the
     * air item.
     */
    public static Item byBlock(Block block) { return BY_BLOCK.get(block); }
    static void registerBlock(Block block, Item item) { BY_BLOCK.put(block, item); }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public String getDescriptionId() {
        var id = properties.id.identifier();
        return (properties.blockPrefix ? "block." : "item.") + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    @Override public Item asItem() { return this; }

    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;
        boolean blockPrefix;

        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }
    }
}
