// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.network;

import net.minecraft.network.PacketListener;

public abstract class ServerCommonPacketListenerImpl implements PacketListener {
    private int latency;

    public int latency() {
        return latency;
    }

    /** Stands in for the keep-alive round trip that measures the ping. */
    public void setLatency(int latency) {
        this.latency = latency;
    }
}
