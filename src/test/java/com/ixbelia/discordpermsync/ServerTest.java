package com.ixbelia.discordpermsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;
import com.ixbelia.discordpermsync.storage.LinkRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 2 and 6 to 10, without Discord: the bot stays off. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest {
    static final String GREEN = "\033[38;2;85;255;85m";
    static final String RED = "\033[38;2;255;85;85m";

    @TempDir
    static Path dir;
    static TestServer mc;

    @BeforeAll
    static void start() throws Exception {
        mc = new TestServer(dir);
    }

    @Test
    @Order(1)
    void startWritesDefaultConfigAndOpensDatabase() throws Exception {
        // Parsed with plain Gson so the file is read exactly as startup wrote it.
        DiscordPermSyncConfig cfg = new Gson().fromJson(Files.readString(mc.configFile), DiscordPermSyncConfig.class);
        assertEquals("YOUR_TOKEN_HERE", cfg.discord.token);
        assertEquals(6, cfg.linking.codeLength);
        List<String> tables = new ArrayList<>();
        // Reads the SQLite file directly to list its tables by name.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("config/discordpermsync/links.sqlite"));
             ResultSet rs = db.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table' ORDER BY name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        assertEquals(List.of("links", "pending"), tables);
        // The placeholder token never starts the bot.
        assertFalse(DiscordPermSync.INSTANCE.discord().isRunning());
    }

    @Test
    void unlinkedPlayerIsKickedWithTheSameCode() throws Exception {
        mc.configure(cfg -> {});
        String kick = mc.run("join Steve");
        // The join line is printed before the kick, and the kick reason ends with the code.
        assertTrue(kick.startsWith("Steve joined the game\nSteve was kicked: You must verify in Discord to join."), kick);
        String code = TestServer.code(kick);
        assertTrue(code.matches("[A-Z0-9]{6}"), code);
        // An unused code is handed out again on the next join.
        assertEquals(code, TestServer.code(mc.run("join Steve")));
    }

    @Test
    void codesLastUntilUsedOrExpiredAndWorkOnce() throws Exception {
        mc.configure(cfg -> {});
        LinkRepository links = DiscordPermSync.INSTANCE.links();
        String code = TestServer.code(mc.run("join Ann"));
        // A code can be consumed once; the second call finds nothing.
        assertTrue(links.consumePendingCode(code).isPresent());
        assertTrue(links.consumePendingCode(code).isEmpty());
        String fresh = TestServer.code(mc.run("join Ann"));
        assertNotEquals(code, fresh);

        mc.configure(cfg -> {
            // A negative TTL makes every code already expired, so each join below gets a new one;
            // the test expects 4 characters when the length is set to 2.
            cfg.linking.codeTtlSeconds = -1;
            cfg.linking.codeLength = 2;
        });
        String expired = TestServer.code(mc.run("join Ann"));
        assertTrue(expired.matches("[A-Z0-9]{4}"), expired);
        assertNotEquals(expired, TestServer.code(mc.run("join Ann")));
        assertTrue(links.consumePendingCode(expired).isEmpty());
    }

    @Test
    void linkedPlayerNeedsTheMemberRoleFlagUnlessTheGateIsOff() throws Exception {
        mc.configure(cfg -> {});
        LinkRepository links = DiscordPermSync.INSTANCE.links();
        String uuid = TestServer.uuid("Max");
        // A link made straight in the repository is enough for Max to join.
        links.upsertLink(uuid, 7L);
        assertEquals("Max joined the game", mc.run("join Max"));
        mc.run("leave Max");
        // Clearing the role flag turns the next join into a kick, which code asserts.
        links.updateRoleCache(uuid, false);
        TestServer.code(mc.run("join Max"));

        mc.configure(cfg -> cfg.gate.enforceMemberRole = false);
        assertEquals("Max joined the game", mc.run("join Max"));
        // With the gate off even an unlinked player joins.
        mc.configure(cfg -> cfg.gate.enabled = false);
        assertEquals("Newbie joined the game", mc.run("join Newbie"));
        mc.run("leave Max");
        mc.run("leave Newbie");
    }

    @Test
    void reloadAppliesTheFileAndKeepsTheLastGoodConfigOverAnInvalidOne() throws Exception {
        assertEquals("DiscordPermSync reloaded.", mc.configure(cfg -> cfg.gate.enabled = false));
        assertTrue(mc.run("/dps status").contains("gate=false"));
        // Invalid JSON: the reload still reports success, keeps gate=false and leaves the broken
        // file untouched.
        Files.writeString(mc.configFile, "{");
        assertEquals("DiscordPermSync reloaded.", mc.run("/dps reloadperms"));
        assertTrue(mc.run("/dps status").contains("gate=false"));
        assertEquals("{", Files.readString(mc.configFile));
    }

    @Test
    void statusReportsBotAndSwitches() throws Exception {
        mc.configure(cfg -> cfg.teams.enableTeamSync = false);
        assertEquals("Bot: STOPPED, gate=true, enforceMemberRole=true, teamSync=false", mc.run("/dps status"));
    }

    @Test
    void permMenuShowsPathsSwitchesAndActions() throws Exception {
        mc.configure(cfg -> cfg.teams.enableTeamSync = false);
        for (String command : List.of("/permmenu", "/dps permmenu")) {
            String menu = mc.run(command);
            assertTrue(menu.contains("DB file: " + dir.resolve("config/discordpermsync/links.sqlite")), menu);
            assertTrue(menu.contains("Gate enabled: " + GREEN + "ON"), menu);
            assertTrue(menu.contains("Team sync: " + RED + "OFF"), menu);
            assertTrue(menu.contains("[Reload now]\033[0m (runs /reloadperms)"), menu);
            assertTrue(menu.contains("[Open config help]\033[0m (runs /dps status)"), menu);
        }
    }

    @Test
    void commandsAreForAdminsOnly() throws Exception {
        // The gate is off only so that Guest can join.
        mc.configure(cfg -> cfg.gate.enabled = false);
        mc.run("join Guest");
        for (String command : List.of("dps status", "dps reloadperms", "reloadperms", "permmenu")) {
            // Guest fails each command's requirement, and the dispatcher reports that the same way
            // as an unknown command.
            assertEquals("Unknown or incomplete command: " + command, mc.run("as Guest /" + command));
        }
        mc.run("leave Guest");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesTheDatabase() {
        assertEquals("Server stopped", mc.run("stop"));
        assertFalse(DiscordPermSync.INSTANCE.discord().isRunning());
        // After the stop closes the database, creating a code gives an empty result.
        assertTrue(DiscordPermSync.INSTANCE.links().createPendingCode("anyone").isEmpty());
    }
}
