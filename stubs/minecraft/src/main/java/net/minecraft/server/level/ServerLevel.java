// Stand-in for Minecraft's ServerLevel: the server's overworld; chunks near a player are loaded.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private Consumer<BlockPos> updates = pos -> {};

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    @Override public boolean hasChunkAt(BlockPos pos) {
        return server.getPlayerList().getPlayers().stream()
                .anyMatch(player -> player.getChunkTrackingView().contains(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /** Where block updates go: the session sends them to the client. */
    public void onBlockUpdated(Consumer<BlockPos> listener) { updates = listener; }

    @Override public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState next, int flags) { updates.accept(pos); }

    public void tickTime() { gameTime++; }
}
