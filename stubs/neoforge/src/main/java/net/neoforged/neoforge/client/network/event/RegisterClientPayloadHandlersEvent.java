// Stand-in for NeoForge's event for registering the client's payload handlers.
package net.neoforged.neoforge.client.network.event;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.session.Network;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class RegisterClientPayloadHandlersEvent extends Event {
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        if (!Network.registered(false, type.id())) throw new IllegalArgumentException("Payload type " + type.id() + " is not registered to the client");
        Network.clientReceiver(type, payload -> handler.handle(payload, () -> Minecraft.getInstance().player));
    }
}
