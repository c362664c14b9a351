// Stand-in for Minecraft's LocalPlayer: the client's player; overlay messages are printed as they arrive.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.session.GameSession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class LocalPlayer extends Player {
    public LocalPlayer(UUID id, String name, Level level) { super(id, name, level); }

    public void sendOverlayMessage(Component message) { GameSession.print("[overlay] " + message.getString()); }
}
