/*
 * Keeps online players' Minecraft scoreboard teams and server access in line with their Discord
 * roles, using links between player UUIDs and Discord accounts stored in the repository. At login,
 * handleLogin checks only stored data: the link, and optionally a cached member-role flag.
 * syncOnlinePlayers asks the Discord service for each linked online player's role ids and stores
 * the member-role result for later logins. It then either kicks players who lack the member role
 * or moves them into the team mapped to their highest-priority role. Kicks and scoreboard changes
 * made after the role lookup are sent to the server thread through server.execute.
 */
package com.ixbelia.discordpermsync.sync;

import com.mojang.logging.LogUtils;
import com.ixbelia.discordpermsync.config.ConfigManager;
import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;
import com.ixbelia.discordpermsync.discord.DiscordBotService;
import com.ixbelia.discordpermsync.storage.LinkRepository;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.slf4j.Logger;

public final class TeamSyncManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ConfigManager configManager;
    private final LinkRepository links;
    private final DiscordBotService discord;

    public TeamSyncManager(ConfigManager configManager, LinkRepository links, DiscordBotService discord) {
        this.configManager = configManager;
        this.links = links;
        this.discord = discord;
    }

    /** Called on player login. If gating is enabled and player is not verified, disconnect with a code. */
    public void handleLogin(ServerPlayer player) {
        DiscordPermSyncConfig cfg = configManager.get();
        // With gating off, the method returns before any repository lookup, so unlinked players
        // also join.
        if (!cfg.gate.enabled) return;

        String uuid = player.getUUID().toString();
        boolean linked = links.isLinked(uuid);

        if (!linked) {
            kickWithCode(player, uuid);
            return;
        }

        // Optional: enforce membership role using cached role snapshot
        if (cfg.gate.enforceMemberRole) {
            // Reads the flag that syncOnlinePlayers stores, so login makes no Discord request.
            boolean hasMemberRole = links.hasMemberRoleCached(uuid);
            if (!hasMemberRole) {
                kickWithCode(player, uuid);
            }
        }
    }

    /**
     * The kick message carries a fresh pending code that the player enters in Discord with the
     * link command.
     */
    private void kickWithCode(ServerPlayer player, String uuid) {
        Optional<String> codeOpt = links.createPendingCode(uuid);
        // If no code was created, the player still gets disconnected, with this fixed text in
        // place of a code.
        String code = codeOpt.orElse("??????");

        String msg = configManager.get().gate.kickMessage;
        if (msg == null || msg.isBlank()) {
            msg = "You must verify in Discord to join. Run: /link {code}";
        }
        // Every {code} in the configured message is replaced, not just the first one.
        msg = msg.replace("{code}", code);

        player.connection.disconnect(Component.literal(msg));
    }

    /** Apply team sync for online players, and disconnect if role is removed. */
    public void syncOnlinePlayers(MinecraftServer server) {
        DiscordPermSyncConfig cfg = configManager.get();
        // Role data is fetched if either feature needs it, but kicking also needs gate.enabled,
        // which is checked inside the callback.
        if (!cfg.teams.enableTeamSync && !cfg.gate.enforceMemberRole) {
            return;
        }
        if (!discord.isRunning()) {
            return;
        }

        PlayerList players = server.getPlayerList();
        for (ServerPlayer player : players.getPlayers()) {
            String uuid = player.getUUID().toString();

            Optional<Long> discordIdOpt = links.getDiscordId(uuid);
            if (discordIdOpt.isEmpty()) {
                continue; // unlinked players are handled at login
            }

            long discordId = discordIdOpt.get();
            // cfg was read once before the loop, so every callback uses those settings even if the
            // config changes during the lookup. The callback may run off the server thread, which
            // is why its kick and team changes go through server.execute.
            discord.fetchRoleIds(discordId).thenAccept(roleIds -> {
                boolean hasMemberRole = hasRole(roleIds, cfg.discord.memberRoleId);

                // Always cache role snapshot for offline checks at JOIN
                links.updateRoleCache(uuid, hasMemberRole);

                // Remove-member-role enforcement
                if (cfg.gate.enabled && cfg.gate.enforceMemberRole && !hasMemberRole) {
                    // kick from main thread
                    server.execute(() -> {
                        // The player may have left between the role lookup and this task running.
                        if (player.connection != null) {
                            kickWithCode(player, uuid);
                        }
                    });
                    return;
                }

                // Team sync
                if (!cfg.teams.enableTeamSync) return;

                Optional<String> teamNameOpt = pickTeam(cfg, roleIds);

                // An empty pick becomes null, so applyTeam removes the player from all mapped
                // teams and adds none.
                server.execute(() -> applyTeam(server.getScoreboard(), player, cfg, teamNameOpt.orElse(null)));
            });
        }
    }

    /**
     * Example: if the player has roles matching mappings with priority 5 and 10, the priority 10
     * team is returned. Blank or non-numeric role ids never match.
     */
    private Optional<String> pickTeam(DiscordPermSyncConfig cfg, Set<Long> roleIds) {
        return cfg.teams.map.stream()
                .filter(m -> m != null && m.roleId != null && !m.roleId.isBlank())
                .filter(m -> {
                    try {
                        long rid = Long.parseLong(m.roleId.trim());
                        return roleIds.contains(rid);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                })
                .max(Comparator.comparingInt(m -> m.priority))
                .map(m -> m.teamName);
    }

    private void applyTeam(Scoreboard scoreboard, ServerPlayer player, DiscordPermSyncConfig cfg, String targetTeamName) {
        String playerName = player.getScoreboardName();

        // Remove from all managed teams first
        Set<String> managedTeams = new HashSet<>();
        for (DiscordPermSyncConfig.RoleTeamMapping m : cfg.teams.map) {
            if (m == null || m.teamName == null || m.teamName.isBlank()) continue;
            // The set removes duplicates when several roles map to the same team.
            managedTeams.add(m.teamName);
        }

        // Only teams named in the mapping are cleared; any other team the player is in stays
        // unchanged.
        for (String tn : managedTeams) {
            PlayerTeam team = scoreboard.getPlayerTeam(tn);
            if (team != null && team.getPlayers().contains(playerName)) {
                scoreboard.removePlayerFromTeam(playerName, team);
            }
        }

        if (targetTeamName == null || targetTeamName.isBlank()) {
            return;
        }

        PlayerTeam target = scoreboard.getPlayerTeam(targetTeamName);
        if (target == null) {
            // A missing target team is created on first use.
            target = scoreboard.addPlayerTeam(targetTeamName);
        }

        scoreboard.addPlayerToTeam(playerName, target);
    }

    private boolean hasRole(Set<Long> roleIds, String roleIdStr) {
        if (roleIdStr == null) return false;
        String s = roleIdStr.trim();
        // Ids that are blank, start with YOUR_, or don't parse as a number never match, so the
        // member-role check fails.
        if (s.isEmpty() || s.startsWith("YOUR_")) return false;
        try {
            long id = Long.parseLong(s);
            return roleIds.contains(id);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
