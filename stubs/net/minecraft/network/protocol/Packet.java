// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
