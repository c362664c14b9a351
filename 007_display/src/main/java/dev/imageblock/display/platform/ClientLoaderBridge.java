/*
 * Client-side loader hook for NeoForge: an empty setup call and a helper that forwards custom
 * payloads to the server.
 */
package dev.imageblock.display.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientLoaderBridge {
    public static void initialize() {
    }

    public static void send(CustomPacketPayload packet) {
        PacketDistributor.sendToServer(packet);
    }

    private ClientLoaderBridge() {
    }
}
