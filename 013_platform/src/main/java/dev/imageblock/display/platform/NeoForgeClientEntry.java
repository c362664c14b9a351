/*
 * Connects the client half of the mod to NeoForge, loaded only on the client dist. The constructor
 * puts registration listeners on the mod bus (client setup, the display block entity renderer, the
 * wand special model renderer and a HUD layer) and runtime listeners on the game bus. Each
 * finished client tick advances ImageBlockClient and then WandSelection, logging out calls
 * ImageBlockClient.disconnect, and after the level has rendered, ClientImages.extract runs before
 * the wand gizmos are drawn.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.ImageBlockMod;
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
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "imageblock", dist = Dist.CLIENT)
public final class NeoForgeClientEntry {
    public NeoForgeClientEntry(IEventBus bus) {
        // enqueueWork defers ImageBlockClient.initialize to the main thread instead of running it
        // on the parallel setup worker.
        bus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(ImageBlockClient::initialize));
        bus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(ImageBlockMod.DISPLAY_ENTITY, context -> new DisplayRenderer()));
        bus.addListener((RegisterSpecialModelRendererEvent event) ->
                event.register(ImageBlockMod.id("wand"), WandRenderer.Unbaked.CODEC));
        // Registering above the hotbar makes the wand selection HUD draw over it; the delta
        // tracker is not used.
        bus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(
                VanillaGuiLayers.HOTBAR,
                ImageBlockMod.id("wand_selection"),
                (graphics, deltaTracker) -> WandSelection.hud(graphics)));

        // The Post phase means this runs after the client tick has finished.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post ignored) -> frameTick());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ignored) -> ImageBlockClient.disconnect());
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterLevel ignored) -> {
            ClientImages.extract();
            WandSelection.drawGizmos(Minecraft.getInstance().levelRenderer);
        });
    }

    private static void frameTick() {
        ImageBlockClient.tick(Minecraft.getInstance());
        WandSelection.extract();
    }
}
