package com.ixbelia.discordpermsync.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Holds the live config. Loading replaces the whole object, so code that kept an earlier get()
 * result still sees the old values.
 */
public final class ConfigManager {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configPath = FMLPaths.CONFIGDIR.get().resolve("discordpermsync.json");

    private DiscordPermSyncConfig config = DiscordPermSyncConfig.defaults();

    public Path getConfigPath() {
        return configPath;
    }

    public DiscordPermSyncConfig get() {
        return config;
    }

    /**
     * A missing file is created with defaults. An unreadable or invalid file is left as it is, and
     * the last loaded config (the defaults at start) stays in force.
     */
    public void loadOrCreate() {
        if (!Files.exists(configPath)) {
            // Write defaults so you can edit immediately.
            config = DiscordPermSyncConfig.defaults();
            safeSave();
            LOGGER.info("Created default config at {}", configPath.toAbsolutePath());
            return;
        }

        try {
            String json = Files.readString(configPath, StandardCharsets.UTF_8);
            DiscordPermSyncConfig loaded = GSON.fromJson(json, DiscordPermSyncConfig.class);
            // Gson returns null for empty input; this throw sends that case to the failure branch
            // below.
            if (loaded == null) {
                throw new JsonSyntaxException("Config parsed to null");
            }
            config = loaded;
        } catch (Exception e) {
            LOGGER.error("Failed to read config at {}. Keeping the last loaded config and leaving the file as it is. Error: {}", configPath, e.toString());
        }
    }

    public void save() throws IOException {
        // Creates the config directory if it does not exist yet, such as on first run.
        Files.createDirectories(configPath.getParent());
        Files.writeString(configPath, GSON.toJson(config), StandardCharsets.UTF_8);
    }

    /**
     * Logs write failures instead of throwing, so loadOrCreate itself never fails.
     */
    public void safeSave() {
        try {
            save();
        } catch (IOException e) {
            LOGGER.error("Failed to write config at {}", configPath, e);
        }
    }
}
