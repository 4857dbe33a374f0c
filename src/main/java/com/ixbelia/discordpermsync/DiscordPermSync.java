/*
 * Forge mod entry point that builds the config manager, link repository, Discord bot service and
 * team sync manager, in that order, because each later piece takes the earlier ones in its
 * constructor. It then listens for command registration, player login, the end of each server tick
 * and server stopping. Logins and a periodic tick counter both lead into TeamSyncManager, and
 * reloadAll reloads config, restarts the bot and resyncs. The static INSTANCE is how the command
 * code reaches these services.
 */
package com.ixbelia.discordpermsync;

import com.mojang.logging.LogUtils;
import com.ixbelia.discordpermsync.commands.DpsCommands;
import com.ixbelia.discordpermsync.config.ConfigManager;
import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;
import com.ixbelia.discordpermsync.discord.DiscordBotService;
import com.ixbelia.discordpermsync.storage.LinkRepository;
import com.ixbelia.discordpermsync.sync.TeamSyncManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod(DiscordPermSync.MOD_ID)
public final class DiscordPermSync {

    public static final String MOD_ID = "discordpermsync";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Assigned in the constructor; DpsCommands reads it with no null check.
     */
    public static DiscordPermSync INSTANCE;

    private final ConfigManager configManager;
    private final LinkRepository linkRepository;
    private final DiscordBotService discordBot;
    private final TeamSyncManager teamSync;

    /**
     * Counts post-tick events since construction and is never reset, so a changed interval takes
     * effect at the next multiple of the new interval.
     */
    private long ticks = 0L;

    public DiscordPermSync() {
        INSTANCE = this;

        // 1) Config
        this.configManager = new ConfigManager();
        // Must run before the repository and bot are built so they see the loaded values; a bad
        // file leaves the defaults in force.
        this.configManager.loadOrCreate();

        // 2) DB
        this.linkRepository = new LinkRepository(this.configManager);
        this.linkRepository.init();

        // 3) Discord bot + team logic
        this.discordBot = new DiscordBotService(this.configManager, this.linkRepository);
        this.discordBot.startIfConfigured();

        this.teamSync = new TeamSyncManager(this.configManager, this.linkRepository, this.discordBot);

        // 4) Register event listeners
        RegisterCommandsEvent.BUS.addListener(this::onRegisterCommands);
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(this::onPlayerLoggedIn);
        TickEvent.ServerTickEvent.Post.BUS.addListener(this::onServerTick);
        ServerStoppingEvent.BUS.addListener(this::onServerStopping);

        LOGGER.info("{} loaded. Config: {}", MOD_ID, this.configManager.getConfigPath().toAbsolutePath());
    }

    public ConfigManager config() {
        return configManager;
    }

    public LinkRepository links() {
        return linkRepository;
    }

    public DiscordBotService discord() {
        return discordBot;
    }

    public TeamSyncManager teamSync() {
        return teamSync;
    }

    public void onRegisterCommands(final RegisterCommandsEvent event) {
        DpsCommands.register(event.getDispatcher());
    }

    public void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer logins reach team sync; other player types are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            this.teamSync.handleLogin(player);
        }
    }

    public void onServerTick(final TickEvent.ServerTickEvent.Post event) {
        this.ticks++;

        DiscordPermSyncConfig cfg = this.configManager.get();
        // The interval is re-read on every tick and floored at 5 seconds. For example, 120 seconds
        // at 20 ticks per second gives 2400, so a sync runs at ticks 2400, 4800 and so on.
        int intervalSeconds = Math.max(5, cfg.teams.periodicSyncSeconds);
        long intervalTicks = intervalSeconds * 20L;

        if (this.ticks % intervalTicks != 0L) {
            return;
        }

        // Syncing needs a live server; if there is none this round is skipped.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        this.teamSync.syncOnlinePlayers(server);
    }

    public void onServerStopping(final ServerStoppingEvent event) {
        // Each shutdown step has its own try, so a failing bot shutdown still lets the database
        // close.
        try {
            this.discordBot.shutdown();
        } catch (Exception e) {
            LOGGER.warn("Error shutting down Discord bot", e);
        }
        try {
            this.linkRepository.close();
        } catch (Exception e) {
            LOGGER.warn("Error closing database", e);
        }
    }

    public void reloadAll() {
        this.configManager.loadOrCreate();
        this.discordBot.restartIfConfigured();
        // The resync step is skipped when no server is running, but the config reload and bot
        // restart still happen.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            this.teamSync.syncOnlinePlayers(server);
        }
    }
}
