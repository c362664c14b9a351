/*
 * Client-side loader hooks: initialize does nothing, registerPipeline hands its argument back
 * unchanged, and send forwards a payload to the server through PacketDistributor.
 */
package dev.imageblock.display.platform;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** NeoForge-specific client operations. */
public final class ClientLoaderBridge {
    public static void initialize() {}

    public static RenderPipeline registerPipeline(RenderPipeline pipeline) {
        return pipeline;
    }

    public static void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    private ClientLoaderBridge() {}
}
