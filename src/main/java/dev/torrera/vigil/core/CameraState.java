/*
 * Holds per-player camera state: a bounded deque of eye snapshots, the last seen yaw and pitch,
 * freeze counters, and one aim tracker per entity UUID. NaN and Integer.MIN_VALUE mark values not
 * yet recorded.
 */
package dev.torrera.vigil.core;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CameraState {
    public final ArrayDeque<Snapshot> history = new ArrayDeque<>();
    public float lastYaw = Float.NaN;
    public float lastPitch = Float.NaN;
    public int frozenTicks = 0;
    public int lastActivityTick = Integer.MIN_VALUE;
    public int lastFreezeEndTick = Integer.MIN_VALUE;
    public int lastFreezeLength = 0;
    public boolean lastFreezeBracketed = false;

    /** per-entity aim tracking state */
    public final Map<UUID, AimTrack> aimTracks = new HashMap<>();

    public static class AimTrack {
        public double lastBearing = Double.NaN;
        public double lastYaw = Double.NaN;
        public int samples = 0;
        public double correlation = 0.0;
        public int lastSampleTick = Integer.MIN_VALUE;

        /**
         * Clears the samples, correlation and last angles but keeps lastSampleTick.
         */
        public void reset() {
            samples = 0;
            correlation = 0.0;
            lastBearing = Double.NaN;
            lastYaw = Double.NaN;
        }
    }

    /**
     * Appends at the tail and evicts from the head, so history stays oldest-first with at most
     * maxHistory entries.
     */
    public void push(Snapshot s, int maxHistory) {
        history.addLast(s);
        while (history.size() > maxHistory) history.removeFirst();
    }
}
