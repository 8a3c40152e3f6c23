// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: one named permission.
package net.minecraft.server.permissions;

public record Permission(String id) {
}
