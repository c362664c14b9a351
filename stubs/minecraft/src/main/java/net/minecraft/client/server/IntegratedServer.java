// Stand-in for Minecraft's integrated (singleplayer) server.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public final class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDirectory, Thread thread) { super(worldDirectory, thread); }
}
