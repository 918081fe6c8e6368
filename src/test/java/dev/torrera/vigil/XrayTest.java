/*
 * Exercises the anti-xray checks on one shared server. Each scenario places blocks in its own x
 * range (1000, 2000, 3000, 4000), walks a player up to each block, breaks it, and then counts that
 * player's flags from the console's violation list. Two tests drive PathGeometry and Baseline
 * directly. The baseline test carries the highest order so that it runs after the rest, because it
 * stops the shared server.
 */
package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrera.vigil.xray.Baseline;
import dev.torrera.vigil.xray.PathGeometry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Each test mines in its own area; the miner steps up to each block before breaking it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XrayTest {
    @TempDir
    static Path dir;
    static Host host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(dir);
        level = host.server.overworld();
    }

    /** Places {@code block} (null: mines what is there), steps next to it and breaks it. */
    static void mine(ServerPlayer player, int x, int y, int z, Block block) {
        BlockPos pos = new BlockPos(x, y, z);
        if (block != null) level.setBlockAndUpdate(pos, block.defaultBlockState());
        // Standing at x−0.5 puts the player on the centre of the block to the west, and yaw −90
        // faces east, toward the target.
        Host.move(player, x - 0.5, 64, z + 0.5, -90, 0);
        // The tick applies the move packet before the break, so the break is judged from the new
        // spot.
        host.ticks(1);
        player.gameMode.destroyBlock(pos);
    }

    /** A 1x2 tunnel east through what is there, from x to the block before {@code toX}. */
    static void tunnel(ServerPlayer player, int x, int toX, int z) {
        for (; x < toX; x++) {
            // Each column is mined upper block first, then lower; the loop stops one short of toX,
            // so toX 1029 mines column 1028 last.
            mine(player, x, 65, z, null);
            mine(player, x, 64, z, null);
        }
    }

    /** A tunnel that reaches buried ore flags, a second find soon after with the streak bonus. */
    @Test
    void tunnellingStraightToBuriedOreFlagsHiddenFind() {
        // Both diamonds sit inside solid stone with no face open to air, which is the
        // zero-exposure case.
        Host.fill(level, 1000, 60, -3, 1040, 70, 3, Blocks.STONE);
        level.setBlockAndUpdate(new BlockPos(1025, 64, 0), Blocks.DIAMOND_ORE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(1028, 64, 0), Blocks.DIAMOND_ORE.defaultBlockState());
        ServerPlayer miner = host.join("Miner", 999.5, 64, 0.5);
        tunnel(miner, 1000, 1029, 0);
        String record = host.console("vigil player Miner");
        // The first find adds 6.0; the second, within the streak, adds 9.0, for a total of 15.0.
        assertTrue(record.contains("xray/hidden-find +6.0→6.0 minecraft:diamond_ore with zero natural exposure (streak 1)"), record);
        assertTrue(record.contains("xray/hidden-find +9.0→15.0 minecraft:diamond_ore with zero natural exposure (streak 2)"), record);

        Host.fill(level, 1000, 60, 7, 1040, 70, 13, Blocks.STONE);
        level.setBlockAndUpdate(new BlockPos(1025, 64, 10), Blocks.DIAMOND_ORE.defaultBlockState());
        // Air beside this diamond gives it natural exposure, so reaching it through the same kind
        // of tunnel must not flag.
        level.setBlockAndUpdate(new BlockPos(1025, 64, 11), Blocks.AIR.defaultBlockState());
        tunnel(host.join("Caver", 999.5, 64, 10.5), 1000, 1026, 10);
        assertEquals(0, host.count("xray/hidden-find", "Caver"));
    }

    /** Far more diamonds than 12 per 1000 flags, then waits out the cooldown; the vanilla rate does not. */
    @Test
    void anOreRateFarAboveVanillaFlagsWithCooldown() {
        ServerPlayer lucky = host.join("Lucky", 2000.5, 64, 0.5);
        ServerPlayer honest = host.join("Honest", 2000.5, 64, 10.5);
        // Lucky gets a diamond every 10th block, or 100 per 1000, about eight times the 12 per
        // 1000 limit. Honest gets one diamond in 400 blocks.
        for (int i = 1; i <= 400; i++) {
            mine(lucky, 2001, 64, 0, i % 10 == 0 ? Blocks.DIAMOND_ORE : Blocks.STONE);
            mine(honest, 2001, 64, 10, i % 300 == 0 ? Blocks.DIAMOND_ORE : Blocks.STONE);
        }
        // With the first flag at 150 blocks and a 200-block wait, the next comes at 350; a third
        // would need 550, past the 400 blocks mined.
        assertEquals(2, host.count("xray/ratio", "Lucky"), "at 150 blocks, then 200 blocks later");
        assertEquals(0, host.count("xray/ratio", "Honest"));
    }

    /** Turns that lead straight into ore flag; a straight strip mine that meets ore does not. */
    @Test
    void turningIntoOreAgainAndAgainFlagsTunnelGeometry() {
        ServerPlayer stepper = host.join("Stepper", 3000.5, 64, 0.5);
        // Each round goes east two blocks, then turns one block toward +z straight into diamond;
        // eight rounds give eight such turns.
        for (int i = 0; i < 8; i++) {
            mine(stepper, 3001 + 2 * i, 64, i, Blocks.STONE);
            mine(stepper, 3002 + 2 * i, 64, i, Blocks.STONE);
            mine(stepper, 3002 + 2 * i, 64, i + 1, Blocks.DIAMOND_ORE);
        }
        assertEquals(1, host.count("xray/tunnel-geometry", "Stepper"));
        ServerPlayer strip = host.join("Strip", 3000.5, 64, 50.5);
        // Every fifth block of a straight eastward line is diamond, so ore is met without any
        // turn.
        for (int x = 3001; x < 3060; x++) mine(strip, x, 64, 50, x % 5 == 0 ? Blocks.DIAMOND_ORE : Blocks.STONE);
        assertEquals(0, host.count("xray/tunnel-geometry", "Strip"));
    }

    @Test
    void payoffCountsOnlyWithinTheWindowAfterATurn() {
        PathGeometry path = new PathGeometry();
        path.accept(0, 0, 0, false, 2);
        path.accept(1, 0, 0, false, 2);
        // Going from east to +z is the first turn; the ore three steps later, at z 4, falls
        // outside the window of 2.
        path.accept(1, 0, 1, false, 2);
        path.accept(1, 0, 2, false, 2);
        path.accept(1, 0, 3, false, 2);
        path.accept(1, 0, 4, true, 2);
        assertEquals(1, path.turns);
        assertEquals(0, path.payoffs, "the ore came 3 blocks after the turn, past a window of 2");
        // East again (turn 2), straight on, then +z with ore at once (turn 3), which lands inside
        // the window and counts one payoff.
        path.accept(2, 0, 4, false, 2);
        path.accept(3, 0, 4, false, 2);
        path.accept(3, 0, 5, true, 2);
        assertEquals(3, path.turns);
        assertEquals(1, path.payoffs);
    }

    @Test
    void baselineLearnsAnEwmaAndScoresOutliers() {
        Baseline baseline = new Baseline();
        // The expected values fit a weighted update from zero with weight 0.1: mean 0.1·10 = 1.0,
        // variance 0.9·(0.1·10²) = 9.0, and z for 10 is (10−1)/√9 = 3.0; the 25 is added to the
        // sample total.
        baseline.learn("ore", 10, 25, 0.1);
        assertEquals(1.0, baseline.stat("ore").mean, 1e-9);
        assertEquals(9.0, baseline.stat("ore").variance, 1e-9);
        assertEquals(25, baseline.totalSamples());
        assertEquals(3.0, baseline.zScore("ore", 10), 1e-9);
        // A key that was never learned scores 0 rather than failing.
        assertEquals(0, baseline.zScore("unknown", 10));
    }

    /** Learned from several players, flags an outlier, survives a restart, and resets. Stops the server: last. */
    @Test
    @Order(Integer.MAX_VALUE)
    void adaptiveBaselineFlagsOutliersAndPersists() throws Exception {
        // Reset first, so that samples from the earlier tests' mining do not enter the counts
        // checked below.
        host.console("vigil baseline reset");
        host.console("vigil set xray.baseline.minSamples 1000");
        for (int p = 0; p < 3; p++) {
            ServerPlayer normal = host.join("Normal" + p, 4000.5, 64, p * 10 + 0.5);
            // The three normal players find gold every 100th, 200th and 300th block over 500
            // blocks each, which takes the baseline past the 1000-sample threshold.
            for (int i = 1; i <= 500; i++) mine(normal, 4001, 64, p * 10, i % (100 * (p + 1)) == 0 ? Blocks.GOLD_ORE : Blocks.STONE);
        }
        String shown = host.console("vigil baseline");
        assertTrue(shown.contains("samples 1488 (active at 1000)"), shown);
        assertTrue(shown.contains("gold_ore: mean "), shown);
        ServerPlayer outlier = host.join("Outlier", 4000.5, 64, 100.5);
        // One gold in every four blocks, 40 in 160, stands far above what the normal players
        // taught.
        for (int i = 1; i <= 160; i++) mine(outlier, 4001, 64, 100, i % 4 == 0 ? Blocks.GOLD_ORE : Blocks.STONE);
        assertTrue(host.count("xray/baseline", "Outlier") > 0);
        assertEquals(0, host.count("xray/baseline", "Normal0"));

        // Stopping writes the baseline file; a new JVM then reads it from the same directory,
        // shows the same count, and saves its reset as 0.
        host.server.stopServer();
        assertTrue(Files.readString(dir.resolve("config/vigil-baseline.json")).contains("\"totalSamples\": 1488"));
        String restarted = Host.runServer(dir, "vigil baseline\nvigil baseline reset\nstop\n");
        assertTrue(restarted.contains("samples 1488 (active at 1000)"), restarted);
        assertTrue(restarted.contains("Learned baseline wiped"), restarted);
        assertTrue(Files.readString(dir.resolve("config/vigil-baseline.json")).contains("\"totalSamples\": 0"));
    }
}
