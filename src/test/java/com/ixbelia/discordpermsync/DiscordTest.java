package com.ixbelia.discordpermsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;

/** Jobs 3 to 5: the real JDA bot against the Discord stand-in. */
class DiscordTest {
    static final String LINKED = "✅ Linked! You can now join the Minecraft server.";
    static final String INVALID = "That code is invalid or expired. Reconnect to the server to get a fresh code.";

    @TempDir
    static Path dir;
    static TestServer mc;
    static DiscordStandIn discord;
    /**
     * Copy-on-write, so the List.copyOf snapshots in ask can be taken while lines may still be
     * added.
     */
    static final List<String> said = new CopyOnWriteArrayList<>();
    static int restPort;
    static int gatewayPort;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket rest = new ServerSocket(0); ServerSocket gateway = new ServerSocket(0)) {
            restPort = rest.getLocalPort();
            gatewayPort = gateway.getLocalPort();
        }
        // Token "secret" and guild "500" match what connect writes, "600" is the channel the link
        // lines use, and the three role ids are the ones the tests grant and take.
        discord = new DiscordStandIn(restPort, gatewayPort, "secret", "500", "600",
                Map.of("700", "Member", "800", "VIP", "900", "Owner"), said::add);
        mc = new TestServer(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        mc.run("stop");
        discord.close();
    }

    /** Points the bot at the stand-in, with the given changes, and waits until it has the guild. */
    static void connect(Consumer<DiscordPermSyncConfig> change) throws Exception {
        // configure deletes the file and reloads defaults first, so settings from an earlier test
        // never carry over.
        mc.configure(cfg -> {
            cfg.discord.token = "secret";
            cfg.discord.guildId = "500";
            cfg.discord.memberRoleId = "700";
            cfg.discord.restBaseUrl = "http://127.0.0.1:" + restPort + "/api/v10";
            cfg.discord.gatewayUrl = "ws://127.0.0.1:" + gatewayPort;
            change.accept(cfg);
        });
        // await polls every 100 ms for up to 15 seconds, long enough for the reloaded bot to log
        // in and load the guild.
        TestServer.await(() -> DiscordPermSync.INSTANCE.discord().getGuild() != null);
    }

    /** Runs a Discord console line and returns the bot's answer to the user. */
    static String ask(String line) throws Exception {
        // Taking the size before sending skips replies to earlier lines that share the same user
        // prefix.
        int from = said.size();
        discord.console(line);
        // The second word is the user id, so "link 42 600 ABC123" waits for a line starting "[to
        // 42] ".
        String to = "[to " + line.split(" ")[1] + "] ";
        TestServer.await(() -> List.copyOf(said).stream().skip(from).anyMatch(s -> s.startsWith(to)));
        return List.copyOf(said).stream().skip(from).filter(s -> s.startsWith(to)).findFirst().orElseThrow().substring(to.length());
    }

    @Test
    void botLogsInAndRegistersLinkButNotWithAWrongToken() throws Exception {
        connect(cfg -> {});
        TestServer.await(() -> mc.run("/dps status").startsWith("Bot: RUNNING"));
        TestServer.await(() -> said.contains("Registered guild command /link"));
        // The assertion below has no await, so the reload that starts with a bad token must
        // already have left the bot stopped when it returns.
        mc.configure(cfg -> cfg.discord.token = "wrong");
        assertTrue(mc.run("/dps status").startsWith("Bot: STOPPED"));
    }

    @Test
    void linkAnswersEachCaseAndLetsThePlayerIn() throws Exception {
        connect(cfg -> {
            cfg.discord.verifyChannelId = "601";
            cfg.discord.allowVerifyInDM = false;
        });
        String code = TestServer.code(mc.run("join Steve"));
        // User 42 joins the guild with no roles; the roles check below shows that linking granted
        // 700.
        discord.console("add 42");
        String wrongPlace = "Please use this command in the verify channel or in DM.";
        // Channel 600 is not the verify channel 601, and DMs are off, so both places are refused.
        assertEquals(wrongPlace, ask("link 42 600 " + code));
        assertEquals(wrongPlace, ask("link 42 dm " + code));
        // With the defaults back, both channel 600 and DMs are accepted by the later lines.
        connect(cfg -> {});
        assertEquals("Missing code. Example: /link ABC123", ask("link 42 600"));
        assertEquals(INVALID, ask("link 42 600 NOSUCH"));
        // The lower-cased code still links, and once used the same code is invalid.
        assertEquals(LINKED, ask("link 42 dm " + code.toLowerCase()));
        assertEquals(INVALID, ask("link 42 600 " + code));
        discord.console("roles 42");
        assertEquals("42: [700]", said.get(said.size() - 1));
        assertEquals("Steve joined the game", mc.run("join Steve"));
        mc.run("leave Steve");
    }

    @Test
    void syncPutsPlayersInTheirTopTeamAndKicksWhoLostTheMemberRole() throws Exception {
        connect(cfg -> {
            // Sync runs every 5 seconds; Alex holds 800 and 900 and lands in TeamOwner, whose
            // priority 100 beats 10.
            cfg.teams.periodicSyncSeconds = 5;
            cfg.teams.map = List.of(new DiscordPermSyncConfig.RoleTeamMapping("800", "TeamVIP", 10),
                    new DiscordPermSyncConfig.RoleTeamMapping("900", "TeamOwner", 100));
        });
        discord.console("add 43 700 800 900");
        assertEquals(LINKED, ask("link 43 dm " + TestServer.code(mc.run("join Alex"))));
        assertEquals("Alex joined the game", mc.run("join Alex"));
        TestServer.await(() -> mc.run("teams").equals("TeamOwner: Alex"));
        discord.console("take 43 900");
        // The listing keeps the now-empty TeamOwner and moves Alex to TeamVIP.
        TestServer.await(() -> mc.run("teams").equals("TeamOwner: \nTeamVIP: Alex"));
        // Only server output after this point is searched, since the kick comes from a later sync.
        int from = mc.out.size();
        discord.console("take 43 700");
        TestServer.await(() -> mc.out.stream().skip(from).anyMatch(line -> line.startsWith("Alex was kicked")));
        assertFalse(DiscordPermSync.INSTANCE.links().hasMemberRoleCached(TestServer.uuid("Alex")));
    }

    @Test
    void reloadKeepsPlayersWhoHoldTheMemberRole() throws Exception {
        connect(cfg -> {});
        discord.console("add 44 700");
        assertEquals(LINKED, ask("link 44 dm " + TestServer.code(mc.run("join Bob"))));
        assertEquals("Bob joined the game", mc.run("join Bob"));
        // Marks where the reload starts, so only kicks caused by it are checked.
        int from = mc.out.size();
        mc.run("/reloadperms");
        TestServer.await(() -> mc.run("/dps status").startsWith("Bot: RUNNING"));
        assertTrue(mc.out.stream().skip(from).noneMatch(line -> line.startsWith("Bob was kicked")));
        assertTrue(DiscordPermSync.INSTANCE.links().hasMemberRoleCached(TestServer.uuid("Bob")));
        mc.run("leave Bob");
    }

    @Test
    void aFailedRoleGrantLeavesThePlayerOutAndALaterLinkLetsThemIn() throws Exception {
        connect(cfg -> {});
        // User 45 was never added to the guild, so the role grant fails; adding them and linking
        // with a fresh code then works.
        assertEquals("Linked, but I couldn't assign the member role. Ask staff to check my permissions.",
                ask("link 45 dm " + TestServer.code(mc.run("join Carl"))));
        discord.console("add 45");
        assertEquals(LINKED, ask("link 45 dm " + TestServer.code(mc.run("join Carl"))));
        assertEquals("Carl joined the game", mc.run("join Carl"));
        mc.run("leave Carl");
    }
}
