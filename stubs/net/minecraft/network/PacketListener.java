// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.network;

public interface PacketListener {
}
