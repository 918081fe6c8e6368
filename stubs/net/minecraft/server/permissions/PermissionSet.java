// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** What an op of this level (0 for a non-op) holds. */
    static PermissionSet ofOpLevel(int level) {
        return permission -> level >= permission.level();
    }
}
