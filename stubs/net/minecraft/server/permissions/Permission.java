// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.permissions;

/** A permission granted from an op level upwards. */
public record Permission(int level) {
}
