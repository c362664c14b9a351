// Stand-in for Minecraft's LivingEntity: an entity with items in its hands.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private ItemStack mainHand = ItemStack.EMPTY, offhand = ItemStack.EMPTY;

    protected LivingEntity(UUID uuid, Level level) { super(uuid, level); }

    public ItemStack getMainHandItem() { return mainHand; }
    public ItemStack getOffhandItem() { return offhand; }

    /**
     * A boolean picks the hand here; Minecraft's method takes an InteractionHand.
     */
    public void setItemInHand(boolean offhand, ItemStack stack) {
        if (offhand) this.offhand = stack; else mainHand = stack;
    }
}
