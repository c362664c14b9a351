// Stand-in for Minecraft's PlayerList: the players on the server.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public ServerPlayer getPlayer(UUID id) { return players.get(id); }
    /**
     * A copy here, where Minecraft returns its live list.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players.values()); }
    public void add(ServerPlayer player) { players.put(player.getUUID(), player); }
    public void remove(ServerPlayer player) { players.remove(player.getUUID()); }
}
