// Stand-in for Minecraft's ItemStack.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null);
    private final Item item;

    public ItemStack(ItemLike item) { this.item = item == null ? null : item.asItem(); }

    public Item getItem() { return item; }
    /**
     * Only a null item is empty here; Minecraft also treats air as empty.
     */
    public boolean isEmpty() { return item == null; }
    public boolean is(Item other) { return item != null && item == other; }

    @Override public String toString() { return isEmpty() ? "empty" : String.valueOf(BuiltInRegistries.ITEM.getKey(item)); }
}
