/*
 * Common entry point that loads on both client and server. It runs the shared ImageBlockMod setup
 * at once, hands registration to LoaderBridge and declares the mod's network payloads. It also
 * routes server tick, shutdown and player logout events to DisplayServer.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.DisplayServer;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;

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
	public NeoForgeEntry(IEventBus modBus) {
		ImageBlockMod.initialize();
		modBus.addListener(LoaderBridge::registerEntries);
		// Channel version "2" is marked optional, so a peer without this channel can still connect
		// instead of being rejected.
		modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("2").optional()
				.playBidirectional(Wire.TYPE, Wire.CODEC, (payload, context) ->
						DisplayServer.receive((ServerPlayer) context.player(), payload))
				.playToClient(SelectionFeedback.TYPE, SelectionFeedback.CODEC));

		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> DisplayServer.tick(event.getServer()));
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DisplayServer.stopped(event.getServer()));
		NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
			// The pattern check skips any logged-out entity that is not a ServerPlayer.
			if (event.getEntity() instanceof ServerPlayer player) DisplayServer.disconnect(player);
		});
	}
}
