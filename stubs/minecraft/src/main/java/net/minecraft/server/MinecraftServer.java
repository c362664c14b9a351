// Stand-in for Minecraft's server: one overworld, its players, its world folder and the tasks queued for its next tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDirectory;
    private final Thread thread;
    private final ServerLevel overworld = new ServerLevel(this);
    private final PlayerList players = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean stopped;

    public MinecraftServer(Path worldDirectory, Thread thread) {
        this.worldDirectory = worldDirectory;
        this.thread = thread;
    }

    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.id()).normalize(); }
    public ServerLevel overworld() { return overworld; }
    public PlayerList getPlayerList() { return players; }
    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public boolean isStopped() { return stopped; }
    public void stop() { stopped = true; tasks.clear(); }

    /** Runs the task now on the server thread, else on the server's next tick. */
    public void execute(Runnable task) {
        if (stopped) return;
        if (isSameThread()) task.run(); else tasks.add(task);
    }

    /** Queues a task for the next tick whichever thread asks. */
    public void schedule(Runnable task) { tasks.add(task); }

    public void runAllTasks() {
        for (Runnable task; !stopped && (task = tasks.poll()) != null; ) task.run();
    }
}
