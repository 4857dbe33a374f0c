package com.ixbelia.discordpermsync.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple POJO config (JSON).
 */
public final class DiscordPermSyncConfig {

    /**
     * Field initialisers set the defaults. Gson builds objects with the no-arg constructor and
     * then overwrites only the keys present in the JSON, so missing keys keep these values.
     */
    public Discord discord = new Discord();
    public Gate gate = new Gate();
    public Linking linking = new Linking();
    public Teams teams = new Teams();

    /**
     * Returns a new instance each time, so a caller changing it cannot affect other defaults.
     */
    public static DiscordPermSyncConfig defaults() {
        return new DiscordPermSyncConfig();
    }

    /**
     * These placeholder strings go into the file created on first run.
     */
    public static final class Discord {
        /** Discord bot token. */
        public String token = "YOUR_TOKEN_HERE";

        /** Guild/server ID to enforce roles in. */
        public String guildId = "YOUR_GUILD_ID_HERE";

        /** Role that represents the "normal member" role. */
        public String memberRoleId = "NORMAL_MEMBER_ROLE_ID_HERE";

        /** Channel used for verification; empty if unset. */
        public String verifyChannelId = "";

        /** Allow verifying in DMs with the bot. */
        public boolean allowVerifyInDM = true;

        /** If true, the bot enables the GUILD_MEMBERS intent. */
        public boolean enableGuildMembersIntent = true;

        /** Register the bot's slash commands. */
        public boolean registerSlashCommands = true;

        /** REST API base URL; empty for Discord's own. */
        public String restBaseUrl = "";

        /** Gateway URL; empty for Discord's own. */
        public String gatewayUrl = "";
    }

    public static final class Gate {
        /** Enable/disable the whole gate. */
        public boolean enabled = true;

        /** If true, players must have the memberRoleId in the guild. */
        public boolean enforceMemberRole = true;

        /** Kick message shown to players who fail the gate. */
        public String kickMessage = "You must verify in Discord to join.\n\nJoin our Discord, then run: /link {code}";
    }

    /**
     * The default TTL of 600 seconds is ten minutes.
     */
    public static final class Linking {
        /** Length of verification codes. */
        public int codeLength = 6;

        /** How long (in seconds) codes remain valid. */
        public int codeTtlSeconds = 600;
    }

    public static final class Teams {
        /** If true, sync scoreboard teams based on Discord roles. */
        public boolean enableTeamSync = true;

        /** How often (in seconds) to do a full resync of online players. */
        public int periodicSyncSeconds = 120;

        /** Role -> team mapping. */
        public List<RoleTeamMapping> map = new ArrayList<>();

        /**
         * Seeds one placeholder mapping. When the JSON has a "map" key, Gson replaces the whole
         * list, so this entry is kept only when the key is absent.
         */
        public Teams() {
            map.add(new RoleTeamMapping("OWNER_ROLE_ID_HERE", "TeamOwner", 100));
        }
    }

    public static final class RoleTeamMapping {
        public String roleId;
        public String teamName;
        public int priority;

        /**
         * No-arg constructor that Gson uses to build mapping entries from JSON.
         */
        public RoleTeamMapping() {}

        public RoleTeamMapping(String roleId, String teamName, int priority) {
            this.roleId = roleId;
            this.teamName = teamName;
            this.priority = priority;
        }
    }
}
