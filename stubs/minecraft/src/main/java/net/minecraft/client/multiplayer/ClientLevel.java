// Stand-in for Minecraft's ClientLevel: the client's copy of the overworld, filled from what the server sends.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class ClientLevel extends Level {
    public ClientLevel() { super(true); }

    @Override public boolean hasChunkAt(BlockPos pos) {
        var player = Minecraft.getInstance().player;
        return player != null && Math.abs((pos.getX() >> 4) - ((int) Math.floor(player.position().x()) >> 4)) <= 8
                && Math.abs((pos.getZ() >> 4) - ((int) Math.floor(player.position().z()) >> 4)) <= 8;
    }

    public void setGameTime(long time) { gameTime = time; }
}
