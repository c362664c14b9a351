/*
 * Lets the common mod code register content, find loader directories, check for other mods and
 * send payloads on NeoForge. Registration is driven by registerEntries: when NeoForge fires a
 * RegisterEvent for a registry, it calls the matching ImageBlockMod method, so blocks, items,
 * block entity types and creative tabs are each registered during their own registry's event.
 * Events for any other registry are ignored. The registerContent, registerPayloads and
 * registerServerEvents hooks do nothing on this loader.
 */
package dev.imageblock.display.platform;

import dev.imageblock.display.ImageBlockMod;

import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loader services for common code.
 */
public final class LoaderBridge {
    /** Register a live entry in {@code registry}. */
    public static <T, V extends T> V register(Registry<T> registry, ResourceLocation id, V value) {
        // Registry.register returns the value it was given, so callers can keep the registered
        // instance from this call.
        return Registry.register(registry, id, value);
    }

    /** Register a live entry under {@code key} in {@code registry}. */
    public static <T, V extends T> V register(Registry<T> registry, ResourceKey<T> key, V value) {
        // Uses the key's location and goes through the id-based overload, so both forms register
        // the same way.
        return register(registry, key.location(), value);
    }

    /**
     * No-op here; content is registered from {@link #registerEntries}.
     */
    public static void registerContent() {
    }

    public static void registerEntries(RegisterEvent event) {
        // A RegisterEvent fires once per registry, and comparing its key decides which
        // ImageBlockMod method runs for it.
        ResourceKey<? extends Registry<?>> registry = event.getRegistryKey();
        if (registry.equals(Registries.BLOCK)) {
            ImageBlockMod.registerBlocks();
        } else if (registry.equals(Registries.ITEM)) {
            ImageBlockMod.registerItems();
        } else if (registry.equals(Registries.BLOCK_ENTITY_TYPE)) {
            ImageBlockMod.registerEntity();
        } else if (registry.equals(Registries.CREATIVE_MODE_TAB)) {
            ImageBlockMod.registerCreativeTab();
        }
    }

    public static void registerPayloads() {
    }

    public static CreativeModeTab.Builder creativeTab() {
        return CreativeModeTab.builder();
    }

    /** The running game's directory. */
    public static Path gameDir() {
        Path dir = FMLPaths.GAMEDIR.get();
        // Throws instead of returning null, so callers can rely on getting a path.
        if (dir == null) {
            throw new IllegalStateException("Loader has no game directory");
        }
        return dir;
    }

    public static Path configDir() {
        // Unlike gameDir, there is no null check here, so the result is passed on as the loader
        // gives it.
        return FMLPaths.CONFIGDIR.get();
    }

    /** Whether the mod with this id is present. */
    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    /**
     * Whether {@code type} may be sent to the player: its channel is
     * negotiated.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // The payloads are registered as optional, so a connected client may not have this
        // channel; check this before calling send.
        return player.connection.hasChannel(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void registerServerEvents() {
    }

    /**
     * All members are static, so the constructor is private.
     */
    private LoaderBridge() {
    }
}
