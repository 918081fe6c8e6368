package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvasionTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(dir);
    }

    /** {@code perTick} movement packets from the player in each of {@code ticks} ticks. */
    static void send(ServerPlayer player, int perTick, int ticks) {
        for (int t = 0; t < ticks; t++) {
            for (int i = 0; i < perTick; i++) Host.move(player, 0.5, 64, 0.5, 0, 0);
            host.ticks(1);
        }
    }

    /** Silence for {@code gap} ticks, then a tick with {@code burst} packets, then one a tick. */
    static void stall(ServerPlayer player, int gap, int burst) {
        send(player, 1, 40);
        send(player, 0, gap);
        send(player, burst, 1);
        send(player, 1, 20);
    }

    /** A stall then a burst flags blink; a lagging player is not judged. */
    @Test
    void aStallThenABurstFlagsBlink() {
        stall(host.join("Blinker", 0.5, 64, 0.5), 30, 10);
        assertEquals(1, host.count("evasion/blink", "Blinker"));
        stall(host.join("Steady", 0.5, 64, 0.5), 30, 1);
        stall(host.join("Short", 0.5, 64, 0.5), 24, 10);
        assertEquals(0, host.count("evasion/blink", "Steady") + host.count("evasion/blink", "Short"), "no burst, or a gap under 25 ticks");
        ServerPlayer lagging = host.join("Lagging", 0.5, 64, 0.5);
        lagging.connection.setLatency(400);
        stall(lagging, 30, 10);
        assertEquals(0, host.count("evasion/blink", "Lagging"));
    }

    /** Two packets a tick over the window flags; one a tick for a minute does not (each counts once). */
    @Test
    void aSustainedHighPacketRateFlagsTimer() {
        send(host.join("Fast", 0.5, 64, 0.5), 2, 120);
        assertTrue(host.count("evasion/timer", "Fast") > 0);
        send(host.join("Normal", 0.5, 64, 0.5), 1, 1200);
        assertEquals(0, host.count("evasion/timer", "Normal"));
    }

    @Test
    void timerAveragesOverItsWindow() {
        ServerPlayer spiky = host.join("Spiky", 0.5, 64, 0.5);
        send(spiky, 1, 100);
        send(spiky, 2, 20);
        send(spiky, 1, 100);
        assertEquals(0, host.count("evasion/timer", "Spiky"), "one second at 40/s among seconds at 20/s averages under 25");
    }
}
