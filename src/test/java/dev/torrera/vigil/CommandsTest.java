package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    static Path dir;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(dir);
    }

    /** J2: the status block at the console. */
    @Test
    void statusShowsSwitchesTpsAndBaseline() {
        String status = host.console("vigil");
        assertTrue(status.contains("master on freecam on xray on evasion on"), status);
        assertTrue(status.contains("tps 20.0 tracked players 0"), status);
        assertTrue(status.contains("baseline samples 0/20000 (learning)"), status);
    }
}
