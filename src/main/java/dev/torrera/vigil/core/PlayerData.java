package dev.torrera.vigil.core;

import dev.torrera.vigil.xray.PathGeometry;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** All tracked state for a single player. */
public class PlayerData {
    /**
     * One block-break event in the rolling trail.
     */
    public record TrailEntry(long posLong, long timeMs, boolean wasOre) {
    }

    public final UUID uuid;
    public String name;

    /**
     * Per-module violation level, decays over time.
     */
    public final Map<String, Double> vl = new HashMap<>();
    /**
     * The highest VL at which each module's thresholds last fired.
     */
    public final Map<String, Double> lastActioned = new HashMap<>();

    public final CameraState camera = new CameraState();
    public final NetState net = new NetState();

    /**
     * Last N block breaks with their timestamps.
     */
    public final ArrayDeque<TrailEntry> trail = new ArrayDeque<>();
    /**
     * Rolling window of mined blocks: the ore id, or an empty string for a non-ore block.
     */
    public final ArrayDeque<String> window = new ArrayDeque<>();
    /**
     * Counts per ore id, mirroring only the non-empty entries of window; a key is removed when its
     * count reaches zero.
     */
    public final Map<String, Integer> windowCounts = new HashMap<>();

    public long minedThisSession = 0;
    /**
     * Blocks mined in earlier server sessions, restored from disk.
     */
    public long minedEarlier = 0;
    public int hiddenStreak = 0;
    public long lastHiddenMs = 0;
    public int ratioCooldown = 0;
    public int baselinePending = 0;
    public final PathGeometry path = new PathGeometry();
    /**
     * countdown in mined blocks, decremented by pushMined
     */
    public int tunnelCooldown = 0;
    public String lastGameMode = null;
    /**
     * Starts at construction, so a restored entry is overwritten by the saved value.
     */
    public long lastSeenMs = System.currentTimeMillis();

    /**
     * recent violations for evidence bundles
     */
    public final ArrayDeque<ViolationRecord> recentViolations = new ArrayDeque<>();

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public double vl(String module) {
        return vl.getOrDefault(module, 0.0);
    }

    public double totalVl() {
        double t = 0;
        for (double v : vl.values()) t += v;
        return t;
    }

    public void addTrail(BlockPos pos, boolean wasOre, int maxLen, int maxSeconds) {
        long now = System.currentTimeMillis();
        // Trimmed first by count, then by age; maxSeconds * 1000L is computed in long so large
        // limits do not overflow int.
        trail.addLast(new TrailEntry(pos.asLong(), now, wasOre));
        while (trail.size() > maxLen) trail.removeFirst();
        while (!trail.isEmpty() && now - trail.peekFirst().timeMs() > maxSeconds * 1000L) trail.removeFirst();
    }

    public boolean trailContains(BlockPos pos, int maxSeconds) {
        long key = pos.asLong();
        long now = System.currentTimeMillis();
        for (TrailEntry e : trail) {
            // The age limit is inclusive, unlike addTrail, which evicts only entries strictly
            // older than maxSeconds.
            if (e.posLong() == key && now - e.timeMs() <= maxSeconds * 1000L) return true;
        }
        return false;
    }

    public boolean trailOreNear(BlockPos pos, int maxSeconds) {
        long now = System.currentTimeMillis();
        for (TrailEntry e : trail) {
            if (!e.wasOre() || now - e.timeMs() > maxSeconds * 1000L) continue;
            BlockPos p = BlockPos.of(e.posLong());
            // Any ore break in the 3x3x3 cube around pos counts, including pos itself.
            if (Math.abs(p.getX() - pos.getX()) <= 1
                    && Math.abs(p.getY() - pos.getY()) <= 1
                    && Math.abs(p.getZ() - pos.getZ()) <= 1) return true;
        }
        return false;
    }

    /**
     * Record a mined block into the rolling ratio window. null = non-ore block.
     */
    public void pushMined(String oreIdOrNull, int windowBlocks) {
        // The empty placeholder keeps window.size() equal to all mined blocks while windowCounts
        // holds ores only, so an ore id must never be empty.
        window.addLast(oreIdOrNull == null ? "" : oreIdOrNull);
        if (oreIdOrNull != null) windowCounts.merge(oreIdOrNull, 1, Integer::sum);
        while (window.size() > windowBlocks) {
            String evicted = window.removeFirst();
            if (!evicted.isEmpty()) windowCounts.computeIfPresent(evicted, (k, v) -> v <= 1 ? null : v - 1);
        }
        minedThisSession++;
        // Both cooldowns count mined blocks, not ticks, and stop at zero.
        if (ratioCooldown > 0) ratioCooldown--;
        if (tunnelCooldown > 0) tunnelCooldown--;
    }

    public void recordViolation(ViolationRecord rec) {
        // Only the newest 64 records are kept for evidence bundles.
        recentViolations.addLast(rec);
        while (recentViolations.size() > 64) recentViolations.removeFirst();
    }

    public record ViolationRecord(long timeMs, String module, String check, double vlAdded, double vlTotal,
                                  String detail) {
    }
}
