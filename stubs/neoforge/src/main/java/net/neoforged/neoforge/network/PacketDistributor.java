// Stand-in for NeoForge's PacketDistributor: sends payloads from the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.session.Network;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { Network.sendToPlayer(player, payload); }

    private PacketDistributor() {}
}
