/*
 * Hooks the client half of the mod into NeoForge's two event buses. Mod-bus listeners run once
 * during loading to register the display block renderer, the wand's special model renderer, the
 * client payload handlers and a HUD layer. Game-bus listeners then forward each client tick,
 * logout and render pass to ImageBlockClient, ClientImages and WandSelection. The extract listener
 * runs before the custom geometry listener in each frame, so selection state read by drawGizmos
 * comes from the same frame.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;
import dev.imageblock.display.client.ClientImages;
import dev.imageblock.display.client.DisplayRenderer;
import dev.imageblock.display.client.ImageBlockClient;
import dev.imageblock.display.client.WandRenderer;
import dev.imageblock.display.client.WandSelection;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "imageblock", dist = Dist.CLIENT)
public final class NeoForgeClientEntry {
	public NeoForgeClientEntry(IEventBus modBus) {
		// enqueueWork defers initialize to the main client thread, because setup events may fire
		// on a parallel loading thread.
		modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(ImageBlockClient::initialize));
		modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
				event.registerBlockEntityRenderer(ImageBlockMod.DISPLAY_ENTITY, context -> new DisplayRenderer()));
		modBus.addListener((RegisterSpecialModelRendererEvent event) ->
				event.register(ImageBlockMod.id("wand"), WandRenderer.Unbaked.CODEC));

		modBus.addListener((RegisterClientPayloadHandlersEvent event) -> {
			// The network context is ignored; only the payload is passed on to the client
			// handlers.
			event.register(Wire.TYPE, (payload, context) -> ImageBlockClient.receive(payload));
			event.register(SelectionFeedback.TYPE, (payload, context) -> WandSelection.receive(payload));
		});
		// Registering above the hotbar layer draws the selection HUD on top of the hotbar; the
		// frame delta is not used.
		modBus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(VanillaGuiLayers.HOTBAR,
				ImageBlockMod.id("wand_selection"), (graphics, delta) -> WandSelection.hud(graphics)));

		// Post fires after the game's own client tick, so ImageBlockClient sees state already
		// updated for this tick.
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> ImageBlockClient.tick(Minecraft.getInstance()));
		// Leaving a server calls disconnect, so client-side handling can react before any later
		// connection.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> ImageBlockClient.disconnect());
		NeoForge.EVENT_BUS.addListener((ExtractLevelRenderStateEvent event) -> {
			ClientImages.extract();
			WandSelection.extract();
		});
		NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) ->
				WandSelection.drawGizmos(Minecraft.getInstance().levelRenderer));
	}
}
