// Stand-in for Minecraft's CommandSourceStack: who runs a command, at what permission level, and
// where its answers go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public record CommandSourceStack(PermissionSet permissions, Consumer<Component> output) {
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }
}
