package dev.imageblock.display.platform;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Client-side loader facade for render pipelines and networking. */
public final class ClientLoaderBridge {
    /** Register a client render pipeline. */
    public static RenderPipeline registerPipeline(RenderPipeline pipeline) {
        // Returned unchanged, so callers can keep using the result without a separate registration
        // step on this loader.
        return pipeline;
    }

    /** Send a client payload to the server. */
    public static void send(CustomPacketPayload packet) {
        ClientPacketDistributor.sendToServer(packet);
    }

    /** Client initialization hook; empty on NeoForge. */
    public static void initialize() {
    }

    /**
     * Static helpers only; never instantiated.
     */
    private ClientLoaderBridge() {
    }
}
