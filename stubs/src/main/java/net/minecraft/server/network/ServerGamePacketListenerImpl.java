// Stand-in for Minecraft's player connection: disconnecting hands the reason to the host.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ServerGamePacketListenerImpl {
    private final Consumer<Component> onDisconnect;

    public ServerGamePacketListenerImpl(Consumer<Component> onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    public void disconnect(Component reason) {
        onDisconnect.accept(reason);
    }
}
