package com.ixbelia.discordpermsync;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ixbelia.discordpermsync.config.ConfigManager;
import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The mod in the stand-in server, in a test's own folder, with what its console prints. */
final class TestServer {
    final List<String> out = new CopyOnWriteArrayList<>();
    final StandInServer server;
    final Path configFile;

    TestServer(Path gameDir) throws Exception {
        server = new StandInServer(gameDir, DiscordPermSync.class.getName(), out::add);
        configFile = gameDir.resolve("config/discordpermsync.json");
    }

    /** Runs one console line and returns what it printed. */
    String run(String line) {
        int from = out.size();
        server.console(line);
        return String.join("\n", List.copyOf(out).subList(from, out.size()));
    }

    /** Writes the defaults with the given changes to the config file, then runs /reloadperms. */
    String configure(Consumer<DiscordPermSyncConfig> change) throws IOException {
        ConfigManager config = DiscordPermSync.INSTANCE.config();
        Files.delete(configFile);
        config.loadOrCreate();
        change.accept(config.get());
        config.save();
        return run("/reloadperms");
    }

    static String code(String kick) {
        Matcher matcher = Pattern.compile("was kicked: .*/link (\\S+)$", Pattern.DOTALL).matcher(kick);
        assertTrue(matcher.find(), kick);
        return matcher.group(1);
    }

    /** The uuid of an offline-mode player, as the stand-in server gives it. */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
