// Stand-in for Minecraft's WorldBorder, at its default size.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
    private final double size = 59_999_968;

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX() + .5) < size / 2 && Math.abs(pos.getZ() + .5) < size / 2;
    }
}
