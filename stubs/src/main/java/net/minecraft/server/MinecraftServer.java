// Stand-in for Minecraft's MinecraftServer: its players, scoreboard and server-thread task queue.
// standin.StandInServer runs the thread.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.Scoreboard;

public class MinecraftServer {
    protected final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Scoreboard scoreboard = new Scoreboard();

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** Runs the task on the server thread, at its next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }
}
