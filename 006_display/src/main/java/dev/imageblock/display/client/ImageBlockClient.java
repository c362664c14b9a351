/*
 * Client entry points: initialize loads preferences and registers client hooks, and receive routes
 * incoming packets by their op. tick advances image loading, video audio and any open editor's
 * transfer each client tick. disconnect clears the wand selection, audio, loaded displays and
 * image cache.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.Wire;
import dev.imageblock.display.platform.ClientLoaderBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Dispatches incoming wire messages to client-side screens and caches. */
public final class ImageBlockClient {
    public static void initialize() {
        DisplayPreferences.load();
        LoadedDisplays.register();
        ClientLoaderBridge.initialize();
    }

    public static void receive(Wire packet) {
        Minecraft client = Minecraft.getInstance();
        switch (packet.op()) {
            case OPEN -> client.setScreen(new ImageEditor(packet));
            case IMAGE -> ClientImages.receive(packet);
            case READY, RESULT -> {
                // READY and RESULT reach the editor only when it is open on the same block
                // position. Otherwise a RESULT is shown to the player on the action bar and a
                // READY is dropped.
                if (client.screen instanceof ImageEditor editor
                        && editor.position().equals(packet.pos())) editor.receive(packet);
                else if (packet.op() == Wire.Op.RESULT && client.player != null)
                    client.player.displayClientMessage(Component.literal(packet.text()), true);
            }
            // All other ops are ignored on the client.
            default -> {}
        }
    }

    public static void tick(Minecraft client) {
        ClientImages.tick();
        VideoAudio.tick(client);
        if (client.screen instanceof ImageEditor editor) editor.transferTick();
    }

    public static void disconnect() {
        WandSelection.reset(); VideoAudio.reset(); LoadedDisplays.reset(); ClientImages.reset();
    }
}
