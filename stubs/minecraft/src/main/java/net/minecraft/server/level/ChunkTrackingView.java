// Stand-in for Minecraft's ChunkTrackingView: the square of chunks around a player that it is sent.
package net.minecraft.server.level;

import net.minecraft.world.phys.Vec3;

public record ChunkTrackingView(int centerX, int centerZ, int viewDistance) {
    public static final int VIEW_DISTANCE = 8;

    /** The chunks sent to a player at this position. */
    public static ChunkTrackingView around(Vec3 position) {
        return new ChunkTrackingView((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4, VIEW_DISTANCE);
    }

    public boolean contains(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerX) <= viewDistance && Math.abs(chunkZ - centerZ) <= viewDistance;
    }
}
