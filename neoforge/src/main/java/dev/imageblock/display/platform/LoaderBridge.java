package dev.imageblock.display.platform;

import dev.imageblock.display.ImageBlockMod;

import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Common loader facade for Mojang-mapped content and loader services. */
public final class LoaderBridge {
    /**
     * Register loader-discovered content with its backing vanilla registry.
     *
     * @param registry target registry
     * @param id object identifier
     * @param object registered object
     * @return the registered object
     */
    public static <T, V extends T> V register(Registry<T> registry, Identifier id, V object) {
        // NeoForge lets Registry.register add entries only while that registry's RegisterEvent
        // fires; at other times the registry is frozen.
        return Registry.register(registry, id, object);
    }

    /**
     * Register loader-discovered content with its backing vanilla registry.
     *
     * @param registry target registry
     * @param key object key
     * @param object registered object
     * @return the registered object
     */
    public static <T, V extends T> V register(Registry<T> registry, ResourceKey<T> key, V object) {
        // Only the key's identifier is used. The registry the key names is not checked against the
        // registry passed in.
        return register(registry, key.identifier(), object);
    }

    /** Content registration hook; NeoForge registers content through {@link #registerEntries}. */
    public static void registerContent() {
    }

    /** Register loader-discovered content entries for NeoForge. */
    public static void registerEntries(RegisterEvent event) {
        // RegisterEvent fires once per registry. Each of the mod's four registries is sent to its
        // own ImageBlockMod hook, and any other registry is ignored.
        ResourceKey<? extends Registry<?>> r = event.getRegistryKey();
        if (r.equals(Registries.BLOCK)) ImageBlockMod.registerBlocks();
        else if (r.equals(Registries.ITEM)) ImageBlockMod.registerItems();
        else if (r.equals(Registries.BLOCK_ENTITY_TYPE)) ImageBlockMod.registerEntity();
        else if (r.equals(Registries.CREATIVE_MODE_TAB)) ImageBlockMod.registerCreativeTab();
    }

    /** Create a loader-neutral creative-tab builder. */
    public static CreativeModeTab.Builder creativeTab() {
        return CreativeModeTab.builder();
    }

    /** Return the game directory across loaders. */
    public static Path gameDir() {
        // A null game directory fails here rather than later in a file path.
        Path p = FMLPaths.GAMEDIR.get();
        if (p == null) throw new IllegalStateException("Loader has no game directory");
        return p;
    }

    /** Return the configuration directory across loaders. */
    public static Path configDir() {
        // Unlike gameDir, a null config directory is returned as is.
        return FMLPaths.CONFIGDIR.get();
    }

    /** Return whether a mod or feature is installed. */
    public static boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }

    /** Return whether a player can receive a payload. */
    public static boolean canSend(ServerPlayer p, CustomPacketPayload.Type<?> t) {
        // True only when the player's connection has this payload's channel.
        return p.connection.hasChannel(t.id());
    }

    /** Send a payload through the NeoForge distributor. */
    public static void send(ServerPlayer p, CustomPacketPayload pkt) {
        // Sends to this one player only.
        PacketDistributor.sendToPlayer(p, pkt);
    }

    /** Payload registration hook; empty on NeoForge. */
    public static void registerPayloads() {
    }

    /** Server event registration hook; empty on NeoForge. */
    public static void registerServerEvents() {
    }

    private LoaderBridge() {
    }
}
