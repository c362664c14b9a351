// Stand-in for Fabric API's client-side play networking.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.session.Network;

public final class ClientPlayNetworking {
    /**
     * Returns nothing here, while Fabric API's version returns a boolean telling whether the
     * handler was registered.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!Network.registered(false, type.id())) throw new IllegalArgumentException("Payload type " + type.id() + " has no clientbound codec");
        Network.clientReceiver(type, payload -> handler.receive(payload, new Context(Minecraft.getInstance())));
    }

    public static void send(CustomPacketPayload payload) { Network.sendToServer(payload); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}

    private ClientPlayNetworking() {}
}
