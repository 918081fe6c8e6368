/*
 * Checks the freecam module in a shared overworld, each test in its own area along x so its blocks
 * and players stay apart from the others. Players are placed and turned with movement packets.
 * They then break blocks, attack, open chests, freeze their camera, track other players or switch
 * game mode. The outcome is read from the /vigil player record at the console, and the last test
 * calls Visibility directly.
 */
package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torrera.vigil.util.Visibility;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test plays in its own area, more than 48 blocks from the others. Yaw -90 faces +x. */
class FreecamTest {
    @TempDir
    static Path dir;
    static Host host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(dir);
        level = host.server.overworld();
    }

    static String record(String name) {
        return host.console("vigil player " + name);
    }

    /**
     * The move packet sets yaw with pitch 0, and one tick passes before the test acts.
     */
    static ServerPlayer player(String name, double x, double z, float yaw) {
        ServerPlayer player = host.join(name, x, 64, z);
        Host.move(player, x, 64, z, yaw, 0);
        host.ticks(1);
        return player;
    }

    @Test
    void breakingBeyondReachFlags() {
        ServerPlayer player = player("Reacher", 0.5, 0.5, -90);
        Host.fill(level, 3, 65, 0, 7, 65, 0, Blocks.STONE);
        // x 3 puts the block center 3.0 from the player at x 0.5, in reach; x 7 gives 7.0, over
        // the 5.5 limit.
        player.gameMode.destroyBlock(new BlockPos(3, 65, 0));
        assertTrue(record("Reacher").contains("no violations recorded"));
        player.gameMode.destroyBlock(new BlockPos(7, 65, 0));
        assertTrue(record("Reacher").contains("freecam/reach-break +6.0→6.0 7.0 blocks (max 5.5)"));
        ServerPlayer hitter = player("Hitter", 0.5, 10.5, -90);
        // A player hitbox is 0.6 wide, so a target at x 4.7 has its near edge at 4.4, 3.9 from the
        // attacker at 0.5, inside the 4.0 limit.
        hitter.attack(player("NearEdge", 4.7, 10.5, 0));
        assertTrue(record("Hitter").contains("no violations recorded"), "the hitbox's near edge is in reach");
        // At x 5.5 the near edge is at 5.2, 4.7 away.
        hitter.attack(player("Far", 5.5, 10.5, 0));
        assertTrue(record("Hitter").contains("freecam/reach-entity +6.0→6.0 hit Far at 4.7 blocks (max 4.0)"), record("Hitter"));
    }

    /** A chest behind a wall is flagged and its opening cancelled; one in sight opens. */
    @Test
    void openingAChestThroughAWallIsFlaggedAndCancelled() {
        ServerPlayer player = player("Peeker", 100.5, 0.5, -90);
        // The wall at x 102, z -2 to 0, heights 64 to 66, hides the chest at z 0 but not the one
        // at z 3.
        level.setBlockAndUpdate(new BlockPos(104, 64, 0), Blocks.CHEST.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(104, 64, 3), Blocks.CHEST.defaultBlockState());
        Host.fill(level, 102, 64, -2, 102, 66, 0, Blocks.STONE);
        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(new BlockPos(104, 64, 3)));
        assertTrue(record("Peeker").contains("no violations recorded"));
        // The blocked use fails; 4.2 blocks runs from the eye at 65.62 to the chest center (104.5,
        // 64.5, 0.5): 4 across and 1.12 down.
        assertEquals(InteractionResult.FAIL, player.gameMode.useItemOn(new BlockPos(104, 64, 0)));
        assertTrue(record("Peeker").contains("freecam/los-use +5.0→5.0 no line of sight, 4.2 blocks"));
    }

    @Test
    void hittingSomeoneBehindFlagsTheAngle() {
        ServerPlayer player = player("Striker", 200.5, 0.5, -90);
        player.attack(player("Front", 202.5, 0.5, 0));
        assertTrue(record("Striker").contains("no violations recorded"));
        player.attack(player("Behind", 198.5, 0.5, 0));
        assertTrue(record("Striker").contains("freecam/angle +4.0→4.0 hit Behind at 160 deg off look direction"));
    }

    /** Walks east 20 ticks turning a little each tick, then holds still for {@code still} ticks, then turns. */
    static void walkFreezeTurn(ServerPlayer player, double x, double z, int still) {
        // Each tick moves 0.1 east and turns 1 degree, so the rotation changes every tick.
        for (int i = 0; i < 20; i++) {
            Host.move(player, x + i * 0.1, 64, z, -90 + i, 0);
            host.ticks(1);
        }
        host.ticks(still);
        // The final move jumps to x + 1.9 and turns to yaw 0, ending the still spell.
        Host.move(player, x + 1.9, 64, z, 0, 0);
        host.ticks(1);
    }

    @Test
    void aFreezeRightAfterActivityFlagsButAfkDoesNot() {
        ServerPlayer player = player("Afk", 300.5, 0.5, 0);
        // 2500 still ticks read as being away, not as a freeze between actions.
        walkFreezeTurn(player, 300.5, 0.5, 2500);
        assertTrue(record("Afk").contains("no violations recorded"));
        ServerPlayer fresh = player("Fresh", 300.5, 10.5, 0);
        // Fresh turns after 40 still ticks but had no movement before them.
        host.ticks(40);
        Host.move(fresh, 300.5, 64, 10.5, 30, 0);
        host.ticks(1);
        assertTrue(record("Fresh").contains("no violations recorded"), "no activity yet, so nothing brackets the freeze");
        walkFreezeTurn(player("Frozen", 300.5, 5.5, 0), 300.5, 5.5, 40);
        assertTrue(record("Frozen").contains("freecam/camera-freeze +0.5→0.5 rotation bit-frozen for 2.0s between activity"));
    }

    /** After a freeze, opening a chest that no recent eye position saw; one seen earlier is fine. */
    @Test
    void actingOnWhatWasNeverVisibleAfterAFreezeFlags() {
        // Lowered to 3 so the use counts: after walkFreezeTurn the eye is at x 400.4, about 4.25
        // blocks from the chest center, under the usual 6.
        host.console("vigil set freecam.knowledge.minDistance 3");
        // A stone wall at x 402, z -3 to 3, heights 64 to 67, hides the chest from every point of
        // Scout's walk.
        Host.fill(level, 402, 64, -3, 402, 67, 3, Blocks.STONE);
        level.setBlockAndUpdate(new BlockPos(404, 64, 0), Blocks.CHEST.defaultBlockState());
        ServerPlayer scout = player("Scout", 398.5, 0.5, -90);
        walkFreezeTurn(scout, 398.5, 0.5, 40);
        scout.gameMode.useItemOn(new BlockPos(404, 64, 0));
        assertTrue(record("Scout").contains("impossible-knowledge +25.0"), record("Scout"));

        ServerPlayer local = player("Local", 398.5, 16.5, -90);
        // From z 16.5 the ray to the chest crosses x 402 near z 7.2, past the wall's end, so
        // during these 30 ticks Local sees the chest.
        host.ticks(30);
        walkFreezeTurn(local, 398.5, 0.5, 40);
        local.gameMode.useItemOn(new BlockPos(404, 64, 0));
        assertFalse(record("Local").contains("impossible-knowledge"), record("Local"));
        host.console("vigil set freecam.knowledge.minDistance 6");
    }

    /** Moves the watcher's aim onto the walker, who walks north to south behind x = 505 for 170 ticks. */
    static void track(ServerPlayer watcher, ServerPlayer walker) {
        for (int i = 0; i < 170; i++) {
            double z = -8.5 + i * 0.1;
            Host.move(walker, 510.5, 64, z, 0, 0);
            // Yaw atan2(-10, z - 0.5) points from the watcher at z 0.5 toward the walker 10 blocks
            // east; when the walker is at z 0.5 it is -90, straight along +x.
            Host.move(watcher, 500.5, 64, 0.5, (float) Math.toDegrees(Math.atan2(-10, z - 0.5)), 0);
            host.ticks(1);
        }
    }

    @Test
    void followingAPlayerBehindAWallFlagsWallhackAim() {
        track(player("Watcher", 500.5, 0.5, -90), player("Walker", 510.5, -8.5, 0));
        assertTrue(record("Watcher").contains("no violations recorded"));
        // The wall at x 505 spans z -20 to 20, covering the walker's whole path from z -8.5 to
        // 8.4.
        Host.fill(level, 505, 64, -20, 505, 67, 20, Blocks.STONE);
        track(host.server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().name().equals("Watcher")).findFirst().orElseThrow(),
                host.server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().name().equals("Walker")).findFirst().orElseThrow());
        assertTrue(record("Watcher").contains("freecam/wallhack-aim +22.0→22.0 tracked Walker through cover for 40 samples"), record("Watcher"));
    }

    @Test
    void spectatorIsRevertedUnlessAllowed() throws Exception {
        Path config = dir.resolve("config/vigil.jsonc");
        // The allowed name is lower case while the player is Friend, so matching ignores case.
        Files.writeString(config, Files.readString(config).replace("\"allowedPlayers\": []", "\"allowedPlayers\": [\"friend\"]"));
        host.console("vigil reload");
        ServerPlayer sneak = player("Sneak", 600.5, 0.5, 0);
        ServerPlayer op = player("Op", 600.5, 5.5, 0);
        ServerPlayer friend = player("Friend", 600.5, 10.5, 0);
        op.opLevel = 3;
        for (ServerPlayer p : new ServerPlayer[] {sneak, op, friend}) p.setGameMode(GameType.SPECTATOR);
        host.ticks(1);
        assertEquals(GameType.SURVIVAL, sneak.gameMode.getGameModeForPlayer());
        assertEquals(GameType.SPECTATOR, op.gameMode.getGameModeForPlayer());
        assertEquals(GameType.SPECTATOR, friend.gameMode.getGameModeForPlayer());
        assertTrue(record("Sneak").contains("freecam/spectator +10.0→10.0 unauthorized spectator mode (was survival)"));
    }

    @Test
    void visibilityStopsAtTheFirstBlockAndMeasuresTheLookAngle() {
        ServerPlayer eye = player("Eye", 700.5, 0.5, -90);
        Host.fill(level, 703, 64, 0, 706, 64, 0, Blocks.STONE);
        level.setBlockAndUpdate(new BlockPos(703, 65, 3), Blocks.WATER.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(704, 65, 3), Blocks.STONE.defaultBlockState());
        assertTrue(Visibility.canSeeBlock(eye, new BlockPos(703, 64, 0)));
        // The ray to x 706 drops below y 65 near x 703.8, inside the first stone, and stops there.
        assertFalse(Visibility.canSeeBlock(eye, new BlockPos(706, 64, 0)));
        // The clip ignores fluids, so the water in front does not stop the ray to the stone behind
        // it.
        assertTrue(Visibility.canSeeBlock(eye, new BlockPos(704, 65, 3)), "water does not block sight");
        Host.fill(level, 702, 64, 8, 702, 64, 12, Blocks.STONE);
        assertTrue(Visibility.canSeeEntity(eye, player("OverLowWall", 704.5, 10.5, 0)), "a head above a low wall is seen");
        // Points sit at eye height (64 + 1.62): straight ahead along +x gives 0, 10 blocks along
        // +z gives 90, and 10 blocks back along -x gives 180.
        assertEquals(0, Visibility.lookAngleDegrees(eye, new Vec3(710.5, 65.62, 0.5)), 1e-6);
        assertEquals(90, Visibility.lookAngleDegrees(eye, new Vec3(700.5, 65.62, 10.5)), 1e-6);
        assertEquals(180, Visibility.lookAngleDegrees(eye, new Vec3(690.5, 65.62, 0.5)), 1e-6);
        // Pitch 90 looks straight down, so a point directly below the eye is at 0 degrees.
        Host.move(eye, 700.5, 64, 0.5, -90, 90);
        host.ticks(1);
        assertEquals(0, Visibility.lookAngleDegrees(eye, new Vec3(700.5, 60, 0.5)), 1e-6);
    }
}
