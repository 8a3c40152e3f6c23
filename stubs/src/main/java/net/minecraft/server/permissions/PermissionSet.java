// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: the permissions a player holds.
package net.minecraft.server.permissions;

import java.util.Set;

public record PermissionSet(Set<Permission> granted) {
    public static final PermissionSet NONE = new PermissionSet(Set.of());

    public boolean hasPermission(Permission permission) {
        return granted.contains(permission);
    }
}
