/*
 * Stores account links and one-time link codes in a SQLite file under the config directory, using
 * one JDBC connection that init opens. createPendingCode gives a player's uuid its newest unused
 * code while that code is within the configured lifetime, and otherwise generates and stores a new
 * one. consumePendingCode checks the same lifetime, marks the code used and returns the uuid. The
 * links table maps each uuid to a Discord id and a cached has_member_role flag, which isLinked and
 * hasMemberRoleCached read. init must run before any other call, since every query uses conn, and
 * query errors are logged and become empty, false or no-op results.
 */
package com.ixbelia.discordpermsync.storage;

import com.mojang.logging.LogUtils;
import com.ixbelia.discordpermsync.config.ConfigManager;
import com.ixbelia.discordpermsync.config.DiscordPermSyncConfig;
import com.ixbelia.discordpermsync.util.CodeGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Optional;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class LinkRepository implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ConfigManager configManager;
    private final Path dbPath;
    private Connection conn;

    public LinkRepository(ConfigManager configManager) {
        this.configManager = configManager;
        // Only the path is fixed here; the directory and file are created in init.
        this.dbPath = FMLPaths.CONFIGDIR.get().resolve("discordpermsync").resolve("links.sqlite");
    }

    public void init() {
        try {
            // SQLite opens or creates the database file but not its missing parent directories.
            Files.createDirectories(dbPath.getParent());
            String url = "jdbc:sqlite:" + dbPath.toAbsolutePath();
            conn = DriverManager.getConnection(url);
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("PRAGMA foreign_keys = ON");
                // Times are stored as epoch seconds, and has_member_role holds 1 for true and any
                // other value for false.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS links (" +
                        "uuid TEXT PRIMARY KEY," +
                        " discord_id INTEGER NOT NULL," +
                        " has_member_role INTEGER NOT NULL DEFAULT 0," +
                        " roles_checked_at INTEGER NOT NULL DEFAULT 0," +
                        " linked_at INTEGER NOT NULL" +
                        ")");
                // This class never deletes pending rows; they are only marked used, or overwritten
                // when a new code has the same text.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS pending (" +
                        "code TEXT PRIMARY KEY," +
                        " uuid TEXT NOT NULL," +
                        " created_at INTEGER NOT NULL," +
                        " used INTEGER NOT NULL DEFAULT 0" +
                        ")");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to init sqlite db at {}", dbPath, e);
        }
    }

    public Path getDbPath() { return dbPath; }

    public Optional<Long> getDiscordId(String uuid) {
        String sql = "SELECT discord_id FROM links WHERE uuid = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                // uuid is the primary key, so at most one row can match.
                if (rs.next()) return Optional.of(rs.getLong(1));
            }
        } catch (SQLException e) {
            LOGGER.warn("getDiscordId failed", e);
        }
        return Optional.empty();
    }

    public boolean isLinked(String uuid) {
        return getDiscordId(uuid).isPresent();
    }

    public boolean hasMemberRoleCached(String uuid) {
        String sql = "SELECT has_member_role FROM links WHERE uuid = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row and any value other than 1 both read as false.
                if (rs.next()) return rs.getInt(1) == 1;
            }
        } catch (SQLException e) {
            LOGGER.warn("hasMemberRoleCached failed", e);
        }
        return false;
    }

    public void upsertLink(String uuid, long discordId) {
        // Re-linking a uuid replaces discord_id and linked_at but keeps the stored has_member_role
        // and roles_checked_at. Only a new row starts with has_member_role 1; the /link handler
        // then stores the role grant's outcome with updateRoleCache.
        String sql = "INSERT INTO links(uuid, discord_id, has_member_role, roles_checked_at, linked_at) VALUES(?,?,?,?,?) " +
                "ON CONFLICT(uuid) DO UPDATE SET discord_id=excluded.discord_id, linked_at=excluded.linked_at";
        // On insert, roles_checked_at and linked_at get the same timestamp.
        long now = Instant.now().getEpochSecond();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid);
            ps.setLong(2, discordId);
            ps.setInt(3, 1);
            ps.setLong(4, now);
            ps.setLong(5, now);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.warn("upsertLink failed", e);
        }
    }

    public void updateRoleCache(String uuid, boolean hasMemberRole) {
        String sql = "UPDATE links SET has_member_role=?, roles_checked_at=? WHERE uuid=?";
        long now = Instant.now().getEpochSecond();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, hasMemberRole ? 1 : 0);
            ps.setLong(2, now);
            ps.setString(3, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            LOGGER.warn("updateRoleCache failed", e);
        }
    }

    public Optional<String> createPendingCode(String uuid) {
        DiscordPermSyncConfig cfg = configManager.get();
        // Lengths below 4 are raised to 4, so a codeLength of 2 still yields a 4-character code.
        int len = Math.max(4, cfg.linking.codeLength);

        // Reuse existing non-used, non-expired code if exists
        String reuseSql = "SELECT code, created_at, used FROM pending WHERE uuid=? ORDER BY created_at DESC LIMIT 1";
        long now = Instant.now().getEpochSecond();
        try (PreparedStatement ps = conn.prepareStatement(reuseSql)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String code = rs.getString(1);
                    long createdAt = rs.getLong(2);
                    int used = rs.getInt(3);
                    // Age equal to the TTL still counts as valid, matching the strict greater-than
                    // check in consumePendingCode.
                    if (used == 0 && (now - createdAt) <= cfg.linking.codeTtlSeconds) {
                        return Optional.of(code);
                    }
                }
            }
        } catch (SQLException e) {
            // A failed lookup falls through to generating a new code.
            LOGGER.warn("createPendingCode (reuse) failed", e);
        }

        String code = CodeGenerator.makeCode(len);
        // If the generated code equals a stored one, that row is overwritten for this uuid with
        // used reset to 0.
        String insertSql = "INSERT OR REPLACE INTO pending(code, uuid, created_at, used) VALUES(?,?,?,0)";
        try (PreparedStatement ps = conn.prepareStatement(insertSql)) {
            ps.setString(1, code);
            ps.setString(2, uuid);
            ps.setLong(3, now);
            ps.executeUpdate();
            return Optional.of(code);
        } catch (SQLException e) {
            LOGGER.warn("createPendingCode failed", e);
            return Optional.empty();
        }
    }

    /**
     * Returns the uuid only for a stored, unused, unexpired code, after setting used to 1; the
     * lookup is exact, so the case must match what was stored.
     */
    public Optional<String> consumePendingCode(String code) {
        DiscordPermSyncConfig cfg = configManager.get();
        String sql = "SELECT uuid, created_at, used FROM pending WHERE code=?";
        long now = Instant.now().getEpochSecond();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, code);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                String uuid = rs.getString(1);
                long createdAt = rs.getLong(2);
                int used = rs.getInt(3);
                if (used != 0) return Optional.empty();
                // Example: with a TTL of 600, a code 601 s old gives empty and stays unused.
                if ((now - createdAt) > cfg.linking.codeTtlSeconds) return Optional.empty();
                // mark used
                try (PreparedStatement upd = conn.prepareStatement("UPDATE pending SET used=1 WHERE code=?")) {
                    upd.setString(1, code);
                    upd.executeUpdate();
                }
                return Optional.of(uuid);
            }
        } catch (SQLException e) {
            LOGGER.warn("consumePendingCode failed", e);
            return Optional.empty();
        }
    }

    @Override
    public void close() throws Exception {
        if (conn != null) conn.close();
    }
}
