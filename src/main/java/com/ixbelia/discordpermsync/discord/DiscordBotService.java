/*
 * Runs a JDA-based Discord bot that links a Minecraft account to a Discord user through a one-time
 * code sent with a /link slash command, and can look up or grant that user's guild roles.
 * startIfConfigured checks the token and guild id from configuration before building a session.
 * restartIfConfigured and shutdown replace or drop the single jda field, and all three of these
 * methods synchronize on this service. The inner listener registers /link when the session is
 * ready and registration is enabled. On each /link it consumes the code through LinkRepository,
 * stores the link, and can grant a configured member role, recording the outcome in the role
 * cache. getGuild, fetchRoleIds and giveRole read the guild id from config on every call and give
 * null, empty or false results when no session or guild is available.
 */
package com.ixbelia.discordpermsync.discord;

import com.mojang.logging.LogUtils;
import com.ixbelia.discordpermsync.config.ConfigManager;
import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;
import com.ixbelia.discordpermsync.storage.LinkRepository;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.dv8tion.jda.api.utils.cache.CacheFlag;

import org.slf4j.Logger;

public final class DiscordBotService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ConfigManager configManager;
    private final LinkRepository links;

    private JDA jda;

    public DiscordBotService(ConfigManager configManager, LinkRepository links) {
        this.configManager = configManager;
        this.links = links;
    }

    public synchronized void startIfConfigured() {
        DiscordPermSyncConfig cfg = configManager.get();
        // Values starting with "YOUR_" count as unset, so a template config never attempts a
        // login, and the method returns before touching jda.
        if (cfg.discord.token == null || cfg.discord.token.isBlank() || cfg.discord.token.startsWith("YOUR_")) {
            LOGGER.warn("Discord bot token not set (config/discordpermsync.json). Bot will not start.");
            return;
        }
        if (cfg.discord.guildId == null || cfg.discord.guildId.isBlank() || cfg.discord.guildId.startsWith("YOUR_")) {
            LOGGER.warn("Discord guildId not set (config/discordpermsync.json). Bot will not start.");
            return;
        }
        // While a session exists, a second call does nothing; restartIfConfigured clears jda first
        // so a new session can be built.
        if (jda != null) return;

        try {
            Set<GatewayIntent> intents = new HashSet<>();
            intents.add(GatewayIntent.GUILD_MESSAGES);
            intents.add(GatewayIntent.DIRECT_MESSAGES);
            intents.add(GatewayIntent.GUILD_MESSAGE_REACTIONS);

            // Optional: only if enabled in config.
            if (cfg.discord.enableGuildMembersIntent) {
                intents.add(GatewayIntent.GUILD_MEMBERS);
            }

            JDABuilder builder = JDABuilder.createDefault(cfg.discord.token, intents);
            builder.disableCache(CacheFlag.VOICE_STATE, CacheFlag.EMOJI, CacheFlag.STICKER, CacheFlag.ACTIVITY);
            builder.addEventListeners(new BotListener());
            // A null or blank override leaves JDA's default REST base URL in place, and the same
            // holds for the gateway URL below.
            if (cfg.discord.restBaseUrl != null && !cfg.discord.restBaseUrl.isBlank()) {
                builder.setRestConfig(new RestConfig().setBaseUrl(cfg.discord.restBaseUrl));
            }
            if (cfg.discord.gatewayUrl != null && !cfg.discord.gatewayUrl.isBlank()) {
                // The controller captures this call's cfg, so an edited gatewayUrl only takes
                // effect after a restart.
                builder.setSessionController(new ConcurrentSessionController() {
                    @Override
                    public String getGateway() {
                        return cfg.discord.gatewayUrl;
                    }
                });
            }
            jda = builder.build();
            LOGGER.info("Discord bot starting...");
        } catch (Exception e) {
            LOGGER.error("Failed to start Discord bot", e);
            // Leaving jda null keeps the service in the stopped state, so a later start or restart
            // can try again.
            jda = null;
        }
    }

    /**
     * Config is read again after teardown, so a changed token or guild id is picked up; if the new
     * config is incomplete, the bot stays stopped.
     */
    public synchronized void restartIfConfigured() {
        shutdown();
        startIfConfigured();
    }

    public synchronized void shutdown() {
        if (jda != null) {
            // Errors from shutdownNow are ignored so that jda is still cleared below.
            try { jda.shutdownNow(); } catch (Exception ignored) {}
            jda = null;
        }
    }

    /**
     * True only once the gateway has connected and the guild is loaded, so a sync never reads the
     * empty role set of a session that is still connecting.
     */
    public boolean isRunning() {
        return jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }

    public DiscordPermSyncConfig cfg() {
        return configManager.get();
    }

    public Guild getGuild() {
        // One read of the session field, so a shutdown on another thread cannot null it between
        // the check and the use.
        JDA session = jda;
        if (session == null) return null;
        // Also returns null when the bot has not loaded, or is not in, the guild with the
        // configured id.
        return session.getGuildById(cfg().discord.guildId);
    }

    /**
     * Resolves to the member's role ids, or to an empty set when there is no guild or the member
     * lookup fails, so this future never completes exceptionally.
     */
    public CompletableFuture<Set<Long>> fetchRoleIds(long discordUserId) {
        Guild guild = getGuild();
        if (guild == null) return CompletableFuture.completedFuture(Set.of());

        return guild.retrieveMemberById(discordUserId).submit()
                .thenApply(member -> {
                    Set<Long> roleIds = new HashSet<>();
                    member.getRoles().forEach(r -> roleIds.add(r.getIdLong()));
                    return roleIds;
                })
                .exceptionally(ex -> {
                    LOGGER.debug("Failed to fetch roles for {}: {}", discordUserId, ex.toString());
                    return Set.of();
                });
    }

    /**
     * The role is looked up in the guild before any request is sent; the future resolves true only
     * if both the member retrieval and the role grant succeed, and false on a missing guild, a
     * missing role or any failure.
     */
    public CompletableFuture<Boolean> giveRole(long discordUserId, long roleId) {
        Guild guild = getGuild();
        if (guild == null) return CompletableFuture.completedFuture(false);
        Role role = guild.getRoleById(roleId);
        if (role == null) {
            LOGGER.warn("Role {} not found in guild {}", roleId, guild.getId());
            return CompletableFuture.completedFuture(false);
        }
        return guild.retrieveMemberById(discordUserId).submit()
                .thenCompose(member -> guild.addRoleToMember(member, role).submit())
                .thenApply(v -> true)
                .exceptionally(ex -> {
                    LOGGER.warn("Failed to give role {} to {}: {}", roleId, discordUserId, ex.toString());
                    return false;
                });
    }

    /**
     * Handles /link and the ready event, reading config through cfg() on each event so edits made
     * while the bot runs are seen.
     */
    private final class BotListener extends ListenerAdapter {
        @Override
        public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            // Names are matched case-insensitively; other commands get no reply from this
            // listener.
            if (!event.getName().equalsIgnoreCase("link")) return;

            DiscordPermSyncConfig cfg = cfg();
            if (!isAllowedVerifyContext(event, cfg)) {
                event.reply("Please use this command in the verify channel or in DM.").setEphemeral(true).queue();
                return;
            }

            // A missing option becomes an empty string, so the blank check below answers both
            // cases.
            String code = event.getOption("code") != null ? event.getOption("code").getAsString().trim() : "";
            if (code.isBlank()) {
                event.reply("Missing code. Example: /link ABC123").setEphemeral(true).queue();
                return;
            }

            // The code is upper-cased before lookup, so "abc123" is looked up as "ABC123";
            // consuming marks it used, and the same code sent again gets the invalid reply.
            Optional<String> uuidOpt = links.consumePendingCode(code.toUpperCase());
            if (uuidOpt.isEmpty()) {
                event.reply("That code is invalid or expired. Reconnect to the server to get a fresh code.")
                        .setEphemeral(true).queue();
                return;
            }

            String uuid = uuidOpt.get();
            long discordId = event.getUser().getIdLong();
            // The id of whoever ran the command is stored for this uuid, replacing any Discord
            // account linked to it before.
            links.upsertLink(uuid, discordId);

            // parseId gives 0 for an unset, placeholder or non-numeric id, which skips the role
            // grant.
            long memberRoleId = parseId(cfg.discord.memberRoleId);
            if (memberRoleId != 0) {
                // The reply is deferred, as the role requests may outlast Discord's window for an
                // answer; their completion then edits the deferred reply.
                event.deferReply(true).queue();
                // giveRole's future never completes exceptionally, so this callback runs once the
                // role requests finish.
                giveRole(discordId, memberRoleId).thenAccept(ok -> {
                    // The join gate reads this flag: a granted role lets a re-linked player back
                    // in, and a failed grant keeps the player out.
                    links.updateRoleCache(uuid, ok);
                    if (ok) {
                        event.getHook().editOriginal("✅ Linked! You can now join the Minecraft server.").queue();
                    } else {
                        event.getHook().editOriginal("Linked, but I couldn't assign the member role. Ask staff to check my permissions.")
                                .queue();
                    }
                });
            } else {
                // Without a member role, the reply goes out at once and the role cache keeps what
                // upsertLink stored.
                event.reply("✅ Linked! You can now join the Minecraft server.").setEphemeral(true).queue();
            }
        }

        @Override
        public void onReady(ReadyEvent event) {
            DiscordPermSyncConfig cfg = cfg();
            // With registration disabled, the guild's commands are left as they are.
            if (!cfg.discord.registerSlashCommands) return;

            Guild guild = getGuild();
            if (guild == null) {
                LOGGER.warn("Bot is ready but guild {} not found (check guildId)", cfg.discord.guildId);
                return;
            }

            // updateCommands replaces the bot's whole command list for this guild, so after this
            // call /link is the only guild command it has.
            guild.updateCommands()
                    .addCommands(
                            Commands.slash("link", "Link your Minecraft account using the code from the kick message")
                                    .addOption(OptionType.STRING, "code", "Code from the Minecraft server", true)
                    )
                    .queue(
                            ok -> LOGGER.info("Registered /link slash command"),
                            err -> LOGGER.warn("Failed to register slash commands: {}", err.toString())
                    );
        }

        /**
         * In a guild, an unset verifyChannelId allows every channel, while a set one must equal
         * the channel id exactly; outside a guild, allowVerifyInDM decides.
         */
        private boolean isAllowedVerifyContext(SlashCommandInteractionEvent event, DiscordPermSyncConfig cfg) {
            if (event.isFromGuild()) {
                if (cfg.discord.verifyChannelId == null || cfg.discord.verifyChannelId.isBlank()) return true;
                return event.getChannel().getId().equals(cfg.discord.verifyChannelId);
            }
            return cfg.discord.allowVerifyInDM;
        }

        /**
         * Example: " 123 " parses to 123, while "YOUR_ROLE_ID", "" and "abc" all give 0.
         */
        private long parseId(String id) {
            if (id == null) return 0;
            String s = id.trim();
            if (s.isEmpty() || s.startsWith("YOUR_")) return 0;
            try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
        }
    }
}
