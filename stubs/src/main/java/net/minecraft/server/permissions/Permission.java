// Stand-in for Minecraft's Permission: a permission a command source may hold.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {}
}
