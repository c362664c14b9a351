/*
 * Fabric-side implementations of the loader services the common code calls: content registration,
 * registry helpers, the creative tab builder, game and config paths, mod presence checks, and
 * server packet sending. registerPayloads declares the codec for each packet type and direction.
 * registerServerEvents hands incoming Wire packets, the end of each server tick, player
 * disconnects and server shutdown to DisplayServer.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.DisplayServer;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;

import java.nio.file.Path;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;

/**
 * Fabric implementation of content registration, loader paths, networking and
 * server event hooks.
 */
public final class LoaderBridge {
    public static void registerContent() {
        ImageBlockMod.registerBlocks();
        ImageBlockMod.registerItems();
        ImageBlockMod.registerEntity();
        ImageBlockMod.registerCreativeTab();
    }

    /**
     * Returns the same value it registers, so a caller can register an entry and store it in one
     * expression; the ResourceKey overload below does the same for callers that already hold a
     * key.
     */
    public static <T, V extends T> V register(
            final Registry<T> registry,
            final Identifier id,
            final V value) {
        return Registry.register(registry, id, value);
    }

    public static <T, V extends T> V register(
            final Registry<T> registry,
            final ResourceKey<T> key,
            final V value) {
        return Registry.register(registry, key, value);
    }

    public static CreativeModeTab.Builder creativeTab() {
        return FabricCreativeModeTab.builder();
    }

    public static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public static boolean isModLoaded(final String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /**
     * Fabric reports whether this player's client declared it can receive the payload type, which
     * lets callers skip clients that lack the matching receiver.
     */
    public static boolean canSend(
            final ServerPlayer player,
            final CustomPacketPayload.Type<?> type) {
        return ServerPlayNetworking.canSend(player, type);
    }

    public static void send(final ServerPlayer player, final CustomPacketPayload packet) {
        ServerPlayNetworking.send(player, packet);
    }

    public static void registerPayloads() {
        // Wire is registered in both directions because the server receives it in
        // registerServerEvents and the client receives it in ClientLoaderBridge.initialize;
        // SelectionFeedback is registered only clientbound, because only the client has a receiver
        // for it.
        PayloadTypeRegistry.serverboundPlay().register(Wire.TYPE, Wire.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(Wire.TYPE, Wire.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
            SelectionFeedback.TYPE,
            SelectionFeedback.CODEC);
    }

    public static void registerServerEvents() {
        ServerPlayNetworking.registerGlobalReceiver(
            Wire.TYPE,
            (packet, context) -> DisplayServer.receive(context.player(), packet));
        ServerTickEvents.END_SERVER_TICK.register(DisplayServer::tick);
        ServerPlayConnectionEvents.DISCONNECT.register(
            (handler, server) -> DisplayServer.disconnect(handler.player));
        // SERVER_STOPPED fires once the server has finished shutting down.
        ServerLifecycleEvents.SERVER_STOPPED.register(DisplayServer::stopped);
    }

    private LoaderBridge() {
    }
}
