// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.RunningOnDifferentThreadException;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: packets arrive on the network thread and are handled on the server thread. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Netty Server IO");
        thread.setDaemon(true);
        return thread;
    });

    public ServerPlayer player;
    /** Why the server closed this connection; null while it is open. */
    public Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The client sends a movement packet: it is read on the network thread, which hands it over. */
    public void send(ServerboundMovePlayerPacket packet) {
        try {
            NETWORK.submit(() -> {
                try {
                    packet.handle(this);
                } catch (RunningOnDifferentThreadException handedOver) {
                    // now queued for the server thread
                }
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, player.level());
        player.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
    }

    /** Closes the connection; the player leaves the server on the server thread's next turn. */
    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        disconnectReason = reason;
        MinecraftServer server = player.level().getServer();
        System.out.println(player.getGameProfile().name() + " lost connection: " + reason.getString());
        server.execute(() -> server.getPlayerList().remove(player));
    }
}
