// Stand-in for Minecraft's ServerPlayer: an online player; connection is null once they are gone.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final String name;
    private final UUID uuid;

    public ServerPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getScoreboardName() {
        return name;
    }
}
