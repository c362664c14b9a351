/*
 * Client-side entry points. initialize loads preferences and registers hooks, receive routes each
 * Wire packet by its op, tick advances image, audio and editor transfer work, and disconnect
 * clears the per-session state.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.Wire;
import dev.imageblock.display.platform.ClientLoaderBridge;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class ImageBlockClient {
    public static void initialize() {
        DisplayPreferences.load();
        LoadedDisplays.register();
        ClientLoaderBridge.initialize();
    }

    public static void receive(Wire packet) {
        class_310 client = class_310.method_1551();
        switch (packet.op()) {
            case OPEN -> client.method_1507(new ImageEditor(packet));
            case IMAGE -> ClientImages.receive(packet);
            // READY and RESULT go to the open editor only if it edits the packet's block position;
            // otherwise a RESULT's text is shown to the player through method_7353, and a READY is
            // dropped.
            case READY, RESULT -> {
                if (client.field_1755 instanceof ImageEditor editor
                        && editor.position().equals(packet.pos())) {
                    editor.receive(packet);
                } else if (packet.op() == Wire.Op.RESULT && client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(packet.text()),
                            true);
                }
            }
            default -> {
            }
        }
    }

    public static void tick(class_310 client) {
        ClientImages.tick();
        VideoAudio.tick(client);
        if (client.field_1755 instanceof ImageEditor editor) {
            editor.transferTick();
        }
    }

    public static void disconnect() {
        WandSelection.reset();
        VideoAudio.reset();
        LoadedDisplays.reset();
        ClientImages.reset();
    }
}
