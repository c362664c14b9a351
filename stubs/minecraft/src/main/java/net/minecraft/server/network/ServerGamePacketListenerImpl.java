// Stand-in for Minecraft's server-side connection of a player; hasChannel is NeoForge's addition to it.
package net.minecraft.server.network;

import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Predicate<Identifier> channels;

    public ServerGamePacketListenerImpl(ServerPlayer player, Predicate<Identifier> channels) {
        this.player = player;
        this.channels = channels;
    }

    /** Whether the client registered a handler for payloads with this id. */
    public boolean hasChannel(Identifier id) { return !player.hasDisconnected() && channels.test(id); }
}
