// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** A client's position (feet) and rotation. */
public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot)
        implements Packet<ServerGamePacketListenerImpl> {
    @Override
    public void handle(ServerGamePacketListenerImpl listener) {
        listener.handleMovePlayer(this);
    }
}
