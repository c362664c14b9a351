// Stand-in for NeoForge's ClientPacketDistributor: sends payloads from the client.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.session.Network;

public final class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) { Network.sendToServer(payload); }

    private ClientPacketDistributor() {}
}
