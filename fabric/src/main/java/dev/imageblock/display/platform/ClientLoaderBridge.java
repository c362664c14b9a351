/*
 * Static Fabric client hooks: pipeline registration, serverbound packet sending, and one
 * initialize method that plugs the mod's client classes into Fabric and vanilla registries and
 * events. initialize registers the display layers, the wand item renderer and the display
 * block-entity renderer. It then routes SelectionFeedback packets to WandSelection and Wire
 * packets to ImageBlockClient. It also forwards client ticks, disconnects, level extraction, gizmo
 * drawing and HUD drawing to those classes.
 */
package dev.imageblock.display.platform;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;
import dev.imageblock.display.client.ClientImages;
import dev.imageblock.display.client.DisplayLayers;
import dev.imageblock.display.client.DisplayRenderer;
import dev.imageblock.display.client.ImageBlockClient;
import dev.imageblock.display.client.WandRenderer;
import dev.imageblock.display.client.WandSelection;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Fabric client-side registrations, networking and event hooks.
 */
public final class ClientLoaderBridge {
    /**
     * Returns whatever RenderPipelines.register gives back, so callers should keep the returned
     * pipeline rather than the one they passed in.
     */
    public static RenderPipeline registerPipeline(final RenderPipeline pipeline) {
        return RenderPipelines.register(pipeline);
    }

    public static void send(final CustomPacketPayload packet) {
        ClientPlayNetworking.send(packet);
    }

    public static void initialize() {
        DisplayLayers.initialize();
        // Maps the wand id to the unbaked wand renderer codec, so item models that name this
        // special model type decode to WandRenderer.
        SpecialModelRenderers.ID_MAPPER.put(ImageBlockMod.id("wand"), WandRenderer.Unbaked.CODEC);
        BlockEntityRendererRegistry.register(ImageBlockMod.DISPLAY_ENTITY, context -> new DisplayRenderer());
        ClientPlayNetworking.registerGlobalReceiver(
            SelectionFeedback.TYPE,
            (packet, context) -> WandSelection.receive(packet));
        ClientPlayNetworking.registerGlobalReceiver(
            Wire.TYPE,
            (packet, context) -> ImageBlockClient.receive(packet));
        ClientTickEvents.END_CLIENT_TICK.register(ImageBlockClient::tick);
        // client.execute queues the disconnect onto the client's main thread instead of running it
        // inside the connection callback.
        ClientPlayConnectionEvents.DISCONNECT.register(
            (handler, client) -> client.execute(ImageBlockClient::disconnect));
        // Both extract steps run once at the end of each level extraction, images first and then
        // the wand selection.
        LevelExtractionEvents.END_EXTRACTION.register(context -> {
            ClientImages.extract();
            WandSelection.extract();
        });
        LevelRenderEvents.BEFORE_GIZMOS.register(context ->
            WandSelection.drawGizmos(context.levelRenderer()));
        // The selection HUD is drawn right after the vanilla hotbar element, and the frame delta
        // is not used.
        HudElementRegistry.attachElementAfter(
            VanillaHudElements.HOTBAR,
            ImageBlockMod.id("wand_selection"),
            (graphics, delta) -> WandSelection.hud(graphics));
    }

    private ClientLoaderBridge() {
    }
}
