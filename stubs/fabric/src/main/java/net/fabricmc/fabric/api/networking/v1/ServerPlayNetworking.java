// Stand-in for Fabric API's server-side play networking.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.session.Network;

public final class ServerPlayNetworking {
    /**
     * Returns nothing here, while Fabric API's version returns a boolean telling whether the
     * handler was registered.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!Network.registered(true, type.id())) throw new IllegalArgumentException("Payload type " + type.id() + " has no serverbound codec");
        Network.serverReceiver(type, (payload, player) -> handler.receive(payload, new Context(player)));
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return !player.hasDisconnected() && Network.clientHandles(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) { Network.sendToPlayer(player, payload); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {}

    private ServerPlayNetworking() {}
}
