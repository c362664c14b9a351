// Stand-in for Minecraft's client-side connection to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;

public record ClientPacketListener(LocalPlayer player) {}
