// Part of the game session stand-in: payloads between the integrated server and the client, encoded by the
// codecs the loader registered and handled on the receiving side's next tick.
package net.minecraft.session;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class Network {
    private static final Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();
    private static final Map<Identifier, BiConsumer<CustomPacketPayload, ServerPlayer>> SERVER_RECEIVERS = new HashMap<>();
    private static final Map<Identifier, Consumer<CustomPacketPayload>> CLIENT_RECEIVERS = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void codec(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        var codecs = toServer ? TO_SERVER : TO_CLIENT;
        if (codecs.putIfAbsent(type.id(), (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec) != null)
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered");
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void serverReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayer> receiver) {
        SERVER_RECEIVERS.put(type.id(), (payload, player) -> receiver.accept((T) payload, player));
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void clientReceiver(CustomPacketPayload.Type<T> type, Consumer<T> receiver) {
        CLIENT_RECEIVERS.put(type.id(), payload -> receiver.accept((T) payload));
    }

    public static boolean registered(boolean toServer, Identifier id) { return (toServer ? TO_SERVER : TO_CLIENT).containsKey(id); }

    /** Whether the client has a receiver for payloads with this id, as its channel list tells the server. */
    public static boolean clientHandles(Identifier id) { return CLIENT_RECEIVERS.containsKey(id) && TO_CLIENT.containsKey(id); }

    public static boolean serverHandles(Identifier id) { return SERVER_RECEIVERS.containsKey(id) && TO_SERVER.containsKey(id); }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        byte[] bytes = encode(TO_CLIENT, payload);
        GameSession.current().deliverToClient(player, () -> {
            var decoded = TO_CLIENT.get(payload.type().id()).decode(new RegistryFriendlyByteBuf(bytes));
            var receiver = CLIENT_RECEIVERS.get(payload.type().id());
            if (receiver != null) receiver.accept(decoded);
        });
    }

    public static void sendToServer(CustomPacketPayload payload) {
        byte[] bytes = encode(TO_SERVER, payload);
        GameSession.current().deliverToServer(player -> {
            var decoded = TO_SERVER.get(payload.type().id()).decode(new RegistryFriendlyByteBuf(bytes));
            var receiver = SERVER_RECEIVERS.get(payload.type().id());
            if (receiver != null) receiver.accept(decoded, player);
        });
    }

    private static byte[] encode(Map<Identifier, StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>> codecs, CustomPacketPayload payload) {
        var codec = codecs.get(payload.type().id());
        if (codec == null) throw new IllegalStateException("Unregistered payload type " + payload.type().id());
        var buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        return buffer.toByteArray();
    }

    private Network() {}
}
