/*
 * Scores each block a player breaks for signs of X-ray mining. The break hook filters by world
 * config and Checks.subject, then onBlockMined runs the per-ore checks and feeds the shared
 * window, tunnel record, trail and baseline. Order matters here: hidden-find runs before the block
 * is pushed or trailed, so the ore cannot count as its own exposure. Ratio and baseline run after
 * pushMined, so the current ore is included in the counts. The single Baseline is shared by all
 * players and is persisted through loadBaseline and saveBaseline.
 */
package dev.torrera.vigil.xray;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.util.Checks;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Behavioural X-ray detection based on the player's own mining history: hidden-find, ore ratio,
 * learned baseline and tunnel geometry.
 *
 * <p><b>Hidden-find:</b> when an ore breaks, every face-adjacent non-occluding block must already
 * be in the player's short-lived mining trail, and at least one such face must exist. Occluding
 * faces are treated as unknown. Any open face the player did not open himself resets the streak.
 */
public class XrayModule {

    /**
     * One instance for the whole server; every player's mining feeds and is judged against the
     * same learned norms.
     */
    private final Baseline baseline = new Baseline();
    private final TunnelAnalyzer tunnel = new TunnelAnalyzer();

    /** Mined blocks between baseline feed updates (amortises the map pass). */
    private static final int BASELINE_SAMPLE = 250;

    /** Cumulative cost of the mining hook. */
    public final AtomicLong nanos = new AtomicLong();
    /**
     * Dividing nanos by invocations gives the average cost per evaluated break. Skipped breaks add
     * to neither counter.
     */
    public final AtomicLong invocations = new AtomicLong();

    public void register() {
        // The callback always returns true, so detection never cancels a break.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (player instanceof ServerPlayer sp) {
                // Config is resolved per dimension, so each world can enable or tune X-ray checks
                // separately.
                VigilConfig cfg = Vigil.CONFIG.forWorld(level.dimension().identifier().toString());
                if (cfg.xray.enabled && Checks.subject(sp, cfg)) {
                    long t0 = System.nanoTime();
                    onBlockMined(sp, level, pos, state, cfg);
                    nanos.addAndGet(System.nanoTime() - t0);
                    invocations.incrementAndGet();
                }
            }
            return true;
        });
    }

    private void onBlockMined(ServerPlayer sp, Level level, BlockPos pos, BlockState state, VigilConfig cfg) {
        VigilConfig.Xray x = cfg.xray;
        PlayerData data = Vigil.PLAYERS.get(sp);
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        VigilConfig.Xray.Ore ore = x.ores.get(blockId);

        // Only blocks listed in the ores config count as ore. Every other block takes the else
        // branch.
        if (ore != null) {
            if (x.hiddenFind.enabled) {
                // Runs before addTrail, so the ore's own position is not yet in the trail when
                // neighbours are tested.
                checkHiddenFind(sp, level, pos, blockId, ore, data, cfg);
            }
            data.pushMined(blockId, x.ratio.windowBlocks);
            if (x.ratio.enabled) {
                checkRatio(sp, pos, blockId, ore, data, cfg);
            }
            if (x.baseline.enabled) {
                checkBaseline(sp, pos, blockId, data, cfg);
            }
        } else {
            data.pushMined(null, x.ratio.windowBlocks); // filler keeps ore rates per real blocks mined
        }

        // Every mine extends the tunnel record, ore blocks included.
        tunnel.onBlockMined(sp, pos, ore != null, cfg);

        // Added after the checks, so the trail describes only earlier mining when hidden-find runs
        // on the next ore.
        data.addTrail(pos, ore != null, x.hiddenFind.trailLength, x.hiddenFind.trailSeconds);
        // Called for every mined block, ore or not, because the sample counter counts all blocks.
        feedBaseline(data, cfg);
    }

    private void checkHiddenFind(ServerPlayer sp, Level level, BlockPos pos, String blockId,
                                 VigilConfig.Xray.Ore ore, PlayerData data, VigilConfig cfg) {
        VigilConfig.Xray.HiddenFind hf = cfg.xray.hiddenFind;
        if (data.minedThisSession < hf.warmupBlocks) {
            return;
        }
        if (data.trailOreNear(pos, hf.trailSeconds)) {
            return; // ore was recently mined nearby
        }
        boolean tunnelTouched = false;
        // Walks all six faces. The first open face that is missing from the trail clears the
        // streak and ends the check without a flag.
        for (Direction dir : Direction.values()) {
            BlockPos n = pos.relative(dir);
            BlockState ns = level.getBlockState(n);
            if (ns.canOcclude()) {
                continue; // buried stone is unknown, not evidence
            }
            if (data.trailContains(n, hf.trailSeconds)) {
                tunnelTouched = true;
                continue; // opened by the player's own recent mining
            }
            data.hiddenStreak = 0;
            return;
        }
        if (!tunnelTouched) {
            return; // no face reached through the player's own trail
        }
        long now = System.currentTimeMillis();
        // Example: with a 30 s timeout and the last hidden find 40 s ago, the streak drops to 0
        // and then becomes 1 below.
        if (now - data.lastHiddenMs > hf.streakTimeoutSeconds * 1000L) {
            data.hiddenStreak = 0;
        }
        data.lastHiddenMs = now;
        data.hiddenStreak++;
        // Example: a bonus of 1.5 at streak 3 gives 1.5^2 = 2.25. At streak 5, 1.5^4 ≈ 5.06 is
        // capped at 4. Streak 1 always gives 1.
        double streakFactor = Math.min(Math.pow(hf.streakBonus, data.hiddenStreak - 1), 4.0);
        double vl = ore.weight * hf.vlMultiplier * streakFactor;
        Vigil.VIOLATIONS.flag(sp, "xray", "hidden-find", vl,
                "%s with zero natural exposure (streak %d)".formatted(blockId, data.hiddenStreak), pos, cfg);
    }

    private void checkRatio(ServerPlayer sp, BlockPos pos, String blockId, VigilConfig.Xray.Ore ore,
                            PlayerData data, VigilConfig cfg) {
        VigilConfig.Xray.RatioCheck rc = cfg.xray.ratio;
        // The window includes null filler for non-ore blocks, so total is real blocks mined, not
        // ores.
        int total = data.window.size();
        if (total < rc.minBlocks || data.ratioCooldown > 0) {
            return;
        }
        int count = data.windowCounts.getOrDefault(blockId, 0);
        // Example: 6 matching ores in a 2000-block window gives 3.0 per 1000. With expectedPer1000
        // of 1.0 and sensitivity 2.5, the limit is 2.5, so this flags.
        double rate = count * 1000.0 / total;
        double limit = ore.expectedPer1000 * rc.sensitivity;
        if (rate <= limit) {
            return;
        }
        // Nothing else can flag while the cooldown is positive; this check itself does not lower
        // it.
        data.ratioCooldown = rc.cooldownBlocks;
        Vigil.VIOLATIONS.flag(sp, "xray", "ratio", rc.vl,
                "%s at %.1f/1000 blocks (limit %.1f) over last %d".formatted(blockId, rate, limit, total),
                pos, cfg);
    }

    private void checkBaseline(ServerPlayer sp, BlockPos pos, String blockId, PlayerData data, VigilConfig cfg) {
        VigilConfig.Xray.Baseline bc = cfg.xray.baseline;
        // Baseline judgment waits until enough blocks have been learned server-wide, since early
        // means rest on few updates.
        if (baseline.totalSamples() < bc.minSamples) {
            return;
        }
        int total = data.window.size();
        if (total < cfg.xray.ratio.minBlocks) {
            return;
        }
        double rate = data.windowCounts.getOrDefault(blockId, 0) * 1000.0 / total;
        // zScore returns 0 for an unlearned ore or a near-zero spread, so those cases flag only if
        // zThreshold is below 0.
        double z = baseline.zScore(blockId, rate);
        if (z > bc.zThreshold) {
            // If stat is null, the message shows a mean of 0.
            Baseline.OreStat s = baseline.stat(blockId);
            Vigil.VIOLATIONS.flag(sp, "xray", "baseline", bc.vl,
                    "%s at %.1f/1000 vs server norm %.1f (z=%.1f)".formatted(blockId, rate, s == null ? 0 : s.mean, z),
                    pos, cfg);
        }
    }

    private void feedBaseline(PlayerData data, VigilConfig cfg) {
        if (!cfg.xray.baseline.enabled) {
            return;
        }
        // Counts every mined block; only every 250th reaches the learning pass below.
        if (++data.baselinePending < BASELINE_SAMPLE) {
            return;
        }
        // Reset before the size check, so a pass skipped for a short window waits another full 250
        // blocks.
        data.baselinePending = 0;
        int total = data.window.size();
        if (total < cfg.xray.ratio.minBlocks) {
            return;
        }
        // Every configured ore is learned, including ores with zero count, which pulls their means
        // toward 0.
        for (String oreId : cfg.xray.ores.keySet()) {
            double rate = data.windowCounts.getOrDefault(oreId, 0) * 1000.0 / total;
            // Integer division spreads the 250 blocks across ores. With 8 ores each gets 31, so
            // totalSamples grows by 248 per pass; with more than 250 ores it grows by 0.
            baseline.learn(oreId, rate, BASELINE_SAMPLE / cfg.xray.ores.size(), cfg.xray.baseline.alpha);
        }
    }

    public Baseline baseline() {
        return baseline;
    }

    private Path baselinePath(MinecraftServer server) {
        // Always the Fabric config directory, whatever the server argument.
        return FabricLoader.getInstance().getConfigDir().resolve("vigil-baseline.json");
    }

    /**
     * The current data is replaced only when the file parses into data with a non-null ores map;
     * otherwise learning continues from what is held.
     */
    public void loadBaseline(MinecraftServer server) {
        baseline.load(baselinePath(server));
    }

    public void saveBaseline(MinecraftServer server) {
        // Uses the global config rather than a per-world one. When that disables the baseline,
        // nothing is written.
        if (Vigil.CONFIG.get().xray.baseline.enabled) {
            baseline.save(baselinePath(server));
        }
    }
}
