/*
 * Common entry point, loaded on both sides: it initializes the mod, registers entries through
 * LoaderBridge and declares the network payloads. Wire packets travel in both directions and are
 * dispatched by flow, while SelectionFeedback goes only to clients and feeds WandSelection. Server
 * tick, server stop and player logout events are forwarded to DisplayServer.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.DisplayServer;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;
import dev.imageblock.display.client.ImageBlockClient;
import dev.imageblock.display.client.WandSelection;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("imageblock")
public final class NeoForgeEntry {
    public NeoForgeEntry(IEventBus bus) {
        ImageBlockMod.initialize();
        bus.addListener(LoaderBridge::registerEntries);
        // Registrar version "2" with optional() lets a connection go ahead even when the other
        // side lacks these payloads.
        bus.addListener(RegisterPayloadHandlersEvent.class, event ->
                event.registrar("2")
                        .optional()
                        .playBidirectional(Wire.TYPE, Wire.CODEC, (payload, context) -> {
                            // The cast holds because serverbound payloads are handled on the
                            // server, where context.player() is the sending ServerPlayer.
                            if (context.flow() == PacketFlow.SERVERBOUND) {
                                DisplayServer.receive((ServerPlayer) context.player(), payload);
                            } else {
                                ImageBlockClient.receive(payload);
                            }
                        })
                        .playToClient(SelectionFeedback.TYPE, SelectionFeedback.CODEC,
                                (payload, context) -> WandSelection.receive(payload)));

        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> DisplayServer.tick(event.getServer()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> DisplayServer.stopped(event.getServer()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> {
            // The pattern check passes only ServerPlayer entities on to DisplayServer.disconnect.
            if (event.getEntity() instanceof ServerPlayer player) {
                DisplayServer.disconnect(player);
            }
        });
    }
}
