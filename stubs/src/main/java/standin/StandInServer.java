// Stand-in for a Minecraft dedicated server with Forge, playing the host's part for one mod: it
// constructs the mod, registers its commands, ticks 20 times a second and takes console lines.
// Usage, in the game directory: java -cp stubs-server.jar:mod.jar standin.StandInServer MOD_CLASS
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Acts as the dedicated server: building it loads the mod, publishes itself through
 * ServerLifecycleHooks, posts command registration and starts the tick thread, which drains queued
 * tasks before each tick event; console lines go through execute and are waited for.
 */
public class StandInServer extends MinecraftServer {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Consumer<String> out;
    private volatile boolean running = true;

    public StandInServer(Path gameDir, String modClass, Consumer<String> out) throws ReflectiveOperationException {
        this.out = out;
        FMLPaths.setGameDir(gameDir);
        Class.forName(modClass).getConstructor().newInstance();
        ServerLifecycleHooks.setCurrentServer(this);
        RegisterCommandsEvent.BUS.post(new RegisterCommandsEvent(dispatcher));
        new Thread(this::tickLoop, "Server thread").start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), args[0], System.out::println);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                server.console(line);
            }
        }
        if (server.running) {
            server.console("stop");
        }
        System.exit(0);
    }

    private void tickLoop() {
        while (running) {
            try {
                for (Runnable task; (task = tasks.poll()) != null; ) {
                    task.run();
                }
                TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post());
                // Sleeps a full 50 ms after each tick however long the tick took, and a failing
                // tick is printed and skipped, where a real server keeps a steady rate and
                // crashes.
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Runs one console line on the server thread and returns when it is done. */
    public void console(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                handle(line.trim());
            } catch (RuntimeException e) {
                out.accept("Error: " + e);
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private void handle(String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "leave", "as" -> {
                ServerPlayer player = online(words[1]);
                if (player == null) {
                    out.accept("No such player online");
                } else if (words[0].equals("leave")) {
                    player.connection.disconnect(null);
                } else {
                    run(words[2], PermissionLevel.ALL);
                }
            }
            case "teams" -> getScoreboard().getPlayerTeams()
                    .forEach(team -> out.accept(team.getName() + ": " + String.join(", ", team.getPlayers())));
            case "stop" -> {
                ServerStoppingEvent.BUS.post(new ServerStoppingEvent());
                running = false;
                out.accept("Server stopped");
            }
            default -> run(line, PermissionLevel.OWNERS);
        }
    }

    private ServerPlayer online(String name) {
        return getPlayerList().getPlayers().stream()
                .filter(player -> player.getScoreboardName().equals(name)).findFirst().orElse(null);
    }

    private void join(String name) {
        if (online(name) != null) {
            out.accept(name + " is already online");
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(name, uuid);
        // Disconnecting posts no PlayerLoggedOutEvent, unlike Forge.
        player.connection = new ServerGamePacketListenerImpl(reason -> {
            getPlayerList().getPlayers().remove(player);
            player.connection = null;
            out.accept(reason == null ? name + " left the game" : name + " was kicked: " + reason);
        });
        getPlayerList().getPlayers().add(player);
        out.accept(name + " joined the game");
        PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void run(String command, PermissionLevel level) {
        CommandSourceStack source = new CommandSourceStack(new PermissionSet(level), message -> out.accept(String.valueOf(message)));
        try {
            dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            out.accept(e.getMessage());
        }
    }
}
