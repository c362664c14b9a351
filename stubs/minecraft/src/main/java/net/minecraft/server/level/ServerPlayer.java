// Stand-in for Minecraft's ServerPlayer: a player on the server, its connection and its rights.
package net.minecraft.server.level;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public final class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private PermissionSet permissions;
    private boolean disconnected;

    public ServerPlayer(ServerLevel level, UUID id, String name, int permissionLevel, Predicate<Identifier> channels) {
        super(id, name, level);
        permissions = new PermissionSet(permissionLevel);
        connection = new ServerGamePacketListenerImpl(this, channels);
    }

    @Override public ServerLevel level() { return (ServerLevel) level; }
    public PermissionSet permissions() { return permissions; }
    public void setPermissionLevel(int level) { permissions = new PermissionSet(level); }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }

    /**
     * Computed from the current position with a fixed view distance, where Minecraft keeps the
     * view the chunk map last sent.
     */
    public ChunkTrackingView getChunkTrackingView() {
        return ChunkTrackingView.around(position());
    }
}
