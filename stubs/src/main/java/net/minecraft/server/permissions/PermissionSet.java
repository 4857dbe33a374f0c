// Stand-in for Minecraft's permission set: a source at one command level holds every level up to it.
package net.minecraft.server.permissions;

public record PermissionSet(PermissionLevel level) {
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel needed && level.compareTo(needed.level()) >= 0;
    }
}
