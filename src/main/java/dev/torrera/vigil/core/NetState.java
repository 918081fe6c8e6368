/*
 * Mutable per-player network counters; only movePackets is atomic, the other fields carry no
 * synchronization of their own, and perSecond holds twenty slots.
 */
package dev.torrera.vigil.core;

import java.util.concurrent.atomic.AtomicInteger;

public class NetState {
    public final AtomicInteger movePackets = new AtomicInteger();
    public int ticksSincePacket = 0;
    public final int[] perSecond = new int[20];
    public int perSecondIndex = 0;
    public int secondAccumulator = 0;
    public int secondsRecorded = 0;
    public int blinkCooldown = 0;
    public int timerCooldown = 0;
}
