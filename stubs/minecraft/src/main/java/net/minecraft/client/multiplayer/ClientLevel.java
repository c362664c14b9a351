// Stand-in for Minecraft's ClientLevel: the client's copy of the overworld, filled from what the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    public ClientLevel() { super(true); }

    @Override public boolean hasChunkAt(BlockPos pos) {
        var player = Minecraft.getInstance().player;
        return player != null && ChunkTrackingView.around(player.position()).contains(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void setGameTime(long time) { gameTime = time; }
}
