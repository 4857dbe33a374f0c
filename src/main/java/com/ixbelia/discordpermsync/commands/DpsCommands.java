/*
 * Registers the admin-only /dps command with reloadperms, status and permmenu subcommands, plus
 * top-level /reloadperms and /permmenu aliases. Every handler reaches the mod through
 * DiscordPermSync.INSTANCE, and each returns 1 as its success count. The menu is built from chat
 * components: read-only ON/OFF lines for three config flags and clickable entries that run other
 * commands. All of it is sent from the server, so players need no client-side code.
 */
package com.ixbelia.discordpermsync.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;
import com.ixbelia.discordpermsync.DiscordPermSync;
import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

import org.slf4j.Logger;

public final class DpsCommands {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static members and is never instantiated.
     */
    private DpsCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Primary namespaced command
        dispatcher.register(
                Commands.literal("dps")
                        .requires(src -> src.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.ADMINS)))
                        .then(Commands.literal("reloadperms")
                                .executes(ctx -> {
                                    // Reloads config, restarts the bot and resyncs online players
                                    // in a single call. Passing true to sendSuccess lets this
                                    // feedback also go to other admins and the server log.
                                    DiscordPermSync mod = DiscordPermSync.INSTANCE;
                                    mod.reloadAll();
                                    ctx.getSource().sendSuccess(() -> Component.literal("DiscordPermSync reloaded."), true);
                                    return 1;
                                })
                        )
                        .then(Commands.literal("status")
                                .executes(ctx -> {
                                    DiscordPermSync mod = DiscordPermSync.INSTANCE;
                                    DiscordPermSyncConfig cfg = mod.config().get();
                                    // The state comes from the bot service's isRunning check at
                                    // the moment of the call. The flags come from the config
                                    // currently held in memory, so edits to the file show up only
                                    // after a reload.
                                    String bot = mod.discord().isRunning() ? "RUNNING" : "STOPPED";
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Bot: " + bot
                                                    + ", gate=" + cfg.gate.enabled
                                                    + ", enforceMemberRole=" + cfg.gate.enforceMemberRole
                                                    + ", teamSync=" + cfg.teams.enableTeamSync
                                    ), false);
                                    return 1;
                                })
                        )
                        .then(Commands.literal("permmenu")
                                .executes(ctx -> {
                                    sendPermMenu(ctx.getSource());
                                    return 1;
                                })
                        )
        );

        // Convenience alias commands
        dispatcher.register(
                Commands.literal("reloadperms")
                        .requires(src -> src.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.ADMINS)))
                        .executes(ctx -> {
                            // This body duplicates /dps reloadperms, so a change to one must be
                            // copied to the other.
                            DiscordPermSync mod = DiscordPermSync.INSTANCE;
                            mod.reloadAll();
                            ctx.getSource().sendSuccess(() -> Component.literal("DiscordPermSync reloaded."), true);
                            return 1;
                        })
        );

        // Alias for /dps permmenu that calls the same helper with the same admin requirement.
        dispatcher.register(
                Commands.literal("permmenu")
                        .requires(src -> src.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.ADMINS)))
                        .executes(ctx -> {
                            sendPermMenu(ctx.getSource());
                            return 1;
                        })
        );
    }

    /**
     * The config is read once, and the lambdas below capture that object, so every line of one
     * menu shows the same snapshot.
     */
    private static void sendPermMenu(CommandSourceStack src) {
        DiscordPermSync mod = DiscordPermSync.INSTANCE;
        DiscordPermSyncConfig cfg = mod.config().get();

        src.sendSuccess(() -> Component.literal("=== DiscordPermSync ==="), false);
        // Absolute paths are shown so admins can find the files whatever the working directory is.
        src.sendSuccess(() -> Component.literal("Config file: ").append(Component.literal(mod.config().getConfigPath().toAbsolutePath().toString())), false);
        // The path comes from the repository, not the config manager.
        src.sendSuccess(() -> Component.literal("DB file: ").append(Component.literal(mod.links().getDbPath().toAbsolutePath().toString())), false);

        // Toggles (read-only, from config)
        src.sendSuccess(() -> toggleLine("Gate enabled", cfg.gate.enabled, "(edit config then run /reloadperms)"), false);
        // Toggle lines are display only; changing a flag means editing the file and reloading.
        src.sendSuccess(() -> toggleLine("Enforce member role", cfg.gate.enforceMemberRole, "(edit config then run /reloadperms)"), false);
        src.sendSuccess(() -> toggleLine("Team sync", cfg.teams.enableTeamSync, "(edit config then run /reloadperms)"), false);

        // Buttons (clickable)
        src.sendSuccess(() -> Component.literal("Quick actions:"), false);
        // A click makes the player's client run the command as that player, so the /reloadperms
        // alias's admin check still applies.
        src.sendSuccess(() -> clickable("Reload now", "/reloadperms", "Reload config + restart bot + resync"), false);
        // This button runs /dps status even though its label says it opens config help.
        src.sendSuccess(() -> clickable("Open config help", "/dps status", "Shows current status"), false);
        src.sendSuccess(() -> Component.literal("Note: This menu is server-side only (no client mod needed)."), false);
    }

    /**
     * Wraps the text in brackets and colors it green. A click runs the given command, and hovering
     * shows the hint text.
     */
    private static MutableComponent clickable(String text, String runCommand, String hover) {
        return Component.literal("[" + text + "]")
                .setStyle(Style.EMPTY
                        .withColor(TextColor.fromRgb(0x55FF55))
                        .withClickEvent(new ClickEvent.RunCommand(runCommand))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover)))
                );
    }

    private static MutableComponent toggleLine(String label, boolean value, String hint) {
        // A value of true prints ON in green and false prints OFF in red (0xFF5555). For example,
        // a disabled team sync reads "Team sync: OFF" followed by the hint, with only the state
        // word colored.
        int color = value ? 0x55FF55 : 0xFF5555;
        return Component.literal(label + ": ")
                .append(Component.literal(value ? "ON" : "OFF").setStyle(Style.EMPTY.withColor(TextColor.fromRgb(color))))
                .append(Component.literal("  " + hint));
    }
}
