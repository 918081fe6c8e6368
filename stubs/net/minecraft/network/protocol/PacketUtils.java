// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RunningOnDifferentThreadException;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    private PacketUtils() {
    }

    /** Off the server thread, hands the packet to the server thread and stops this handling. */
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) {
        MinecraftServer server = level.getServer();
        if (!server.isSameThread()) {
            server.execute(() -> packet.handle(listener));
            throw RunningOnDifferentThreadException.RUNNING_ON_DIFFERENT_THREAD;
        }
    }
}
