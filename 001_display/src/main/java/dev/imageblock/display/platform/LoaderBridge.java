/*
 * Fabric-facing side of the mod's shared setup. It runs the ImageBlockMod registration steps,
 * wraps registry calls and loader lookups for paths and loaded mods, and sends payloads to
 * players. registerPayloads() registers Wire in both directions with one TYPE and CODEC, since the
 * server receives it here and ClientLoaderBridge both sends and receives it, while
 * SelectionFeedback is only registered server to client. registerServerEvents() routes incoming
 * Wire payloads, server ticks, player disconnects and server shutdown into DisplayServer.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.DisplayServer;
import dev.imageblock.display.ImageBlockMod;
import dev.imageblock.display.SelectionFeedback;
import dev.imageblock.display.Wire;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1761;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8710;

public final class LoaderBridge {
    /**
     * Runs the four ImageBlockMod registration steps in this fixed order: blocks, items, entity,
     * creative tab.
     */
    public static void registerContent() {
        ImageBlockMod.registerBlocks();
        ImageBlockMod.registerItems();
        ImageBlockMod.registerEntity();
        ImageBlockMod.registerCreativeTab();
    }

    /**
     * Two overloads share one name: this one registers under a class_2960 id, the next under a
     * class_5321 key; both return the value passed in.
     */
    public static <T, V extends T> V register(class_2378<T> registry, class_2960 id, V value) {
        return class_2378.method_10230(registry, id, value);
    }

    public static <T, V extends T> V register(class_2378<T> registry, class_5321<T> key, V value) {
        return class_2378.method_39197(registry, key, value);
    }

    public static class_1761.class_7913 creativeTab() {
        return FabricItemGroup.builder();
    }

    public static Path gameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public static boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    /**
     * Lets callers check whether the player can take a payload type before calling send().
     */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return ServerPlayNetworking.canSend(player, type);
    }

    public static void send(class_3222 player, class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void registerPayloads() {
        // Wire is registered for both directions because the same type travels client to server
        // and server to client.
        PayloadTypeRegistry.playC2S().register(Wire.TYPE, Wire.CODEC);
        PayloadTypeRegistry.playS2C().register(Wire.TYPE, Wire.CODEC);
        PayloadTypeRegistry.playS2C().register(SelectionFeedback.TYPE, SelectionFeedback.CODEC);
    }

    public static void registerServerEvents() {
        ServerPlayNetworking.registerGlobalReceiver(Wire.TYPE,
                (payload, context) -> DisplayServer.receive(context.player(), payload));
        ServerTickEvents.END_SERVER_TICK.register(DisplayServer::tick);
        // Only the handler's field_14140 is passed on.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                DisplayServer.disconnect(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPED.register(DisplayServer::stopped);
    }

    private LoaderBridge() {
    }
}
