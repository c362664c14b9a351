// Stand-in for Minecraft's ChunkTrackingView: the square of chunks around a player that it is sent.
package net.minecraft.server.level;

public record ChunkTrackingView(int centerX, int centerZ, int viewDistance) {
    public boolean contains(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerX) <= viewDistance && Math.abs(chunkZ - centerZ) <= viewDistance;
    }
}
