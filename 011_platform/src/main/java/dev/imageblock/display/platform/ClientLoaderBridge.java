/*
 * Connects the mod's client side to Fabric and to the render pipeline registry. initialize sets up
 * display layers, the wand renderer codec and the display block-entity renderer. It also registers
 * receivers for two payload types, an end-of-tick callback, a disconnect handler and a HUD
 * element. Incoming SelectionFeedback payloads reach WandSelection and Wire payloads reach
 * ImageBlockClient, while outgoing payloads leave through send.
 */
package dev.imageblock.display.platform;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;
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
import net.minecraft.class_10517;
import net.minecraft.class_10799;
import net.minecraft.class_8710;

/**
 * Client-side hooks into the loader: pipelines, networking, renderers, ticking and HUD.
 */
public final class ClientLoaderBridge {
    private ClientLoaderBridge() {}

    /**
     * Callers should keep the pipeline returned by class_10799.method_67887 rather than the one
     * they passed in.
     */
    public static RenderPipeline registerPipeline(RenderPipeline pipeline) {
        return class_10799.method_67887(pipeline);
    }

    public static void send(class_8710 payload) {
        ClientPlayNetworking.send(payload);
    }

    public static void initialize() {
        DisplayLayers.initialize();
        class_10517.field_55453.method_65325(ImageBlockMod.id("wand"), WandRenderer.Unbaked.CODEC);
        BlockEntityRendererRegistry.register(
                ImageBlockMod.DISPLAY_ENTITY,
                context -> new DisplayRenderer());
        // Both receivers drop the networking context and forward only the payload.
        ClientPlayNetworking.registerGlobalReceiver(SelectionFeedback.TYPE,
                (payload, context) -> WandSelection.receive(payload));
        ClientPlayNetworking.registerGlobalReceiver(Wire.TYPE,
                (payload, context) -> ImageBlockClient.receive(payload));
        ClientTickEvents.END_CLIENT_TICK.register(ImageBlockClient::tick);
        // Cleanup is queued with client.execute rather than run inside the event callback, so
        // ImageBlockClient.disconnect runs later as a task on the client.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                client.execute(ImageBlockClient::disconnect));
        // Attached after the vanilla hotbar element, so the selection HUD draws on top of it; the
        // frame delta is ignored.
        HudElementRegistry.attachElementAfter(
                VanillaHudElements.HOTBAR,
                ImageBlockMod.id("wand_selection"),
                (graphics, delta) -> WandSelection.hud(graphics));
    }
}
