/*
 * Holds the client entry points. initialize loads preferences and registers hooks, receive routes
 * each server packet by its op, tick advances images, audio and any open editor's transfer, and
 * disconnect clears the session's client state.
 */
package dev.imageblock.display.client;

import dev.imageblock.display.Wire;
import dev.imageblock.display.platform.ClientLoaderBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ImageBlockClient {
	public static void initialize() {
		DisplayPreferences.load();
		LoadedDisplays.register();
		ClientLoaderBridge.initialize();
	}

	public static void receive(Wire packet) {
		var client = Minecraft.getInstance();
		switch (packet.op()) {
			case OPEN -> client.gui.setScreen(new ImageEditor(packet));
			case IMAGE -> ClientImages.receive(packet);
			case READY, RESULT -> {
				// READY and RESULT go to the open editor only when it edits the packet's block
				// position; otherwise RESULT text shows as an overlay message and READY is
				// dropped.
				if (client.gui.screen() instanceof ImageEditor editor && editor.position().equals(packet.pos()))
					editor.receive(packet);
				else if (packet.op() == Wire.Op.RESULT && client.player != null)
					client.player.sendOverlayMessage(Component.literal(packet.text()));
			}
		}
	}

	public static void tick(Minecraft client) {
		ClientImages.tick();
		VideoAudio.tick(client);
		if (client.gui.screen() instanceof ImageEditor editor) editor.transferTick();
	}

	public static void disconnect() {
		WandSelection.reset();
		VideoAudio.reset();
		LoadedDisplays.reset();
		ClientImages.reset();
	}
}
