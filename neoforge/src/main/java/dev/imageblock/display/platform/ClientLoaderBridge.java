/*
 * The NeoForge side of the loader bridge returns pipelines unchanged, needs no initialization
 * work, and sends payloads to the server through ClientPacketDistributor.
 */
package dev.imageblock.display.platform;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

public final class ClientLoaderBridge
{
	public static RenderPipeline registerPipeline(RenderPipeline pipeline)
	{
		return pipeline;
	}

	public static void initialize()
	{
	}

	public static void send(CustomPacketPayload payload)
	{
		ClientPacketDistributor.sendToServer(payload);
	}

	private ClientLoaderBridge()
	{
	}
}
