package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path dir;

    /** J1: first start writes the documented config, registers /vigil, ticks the modules, saves at stop. */
    @Test
    void startWritesConfigRegistersCommandTicksAndSavesAtStop() throws Exception {
        Host host = new Host(dir);
        String config = Files.readString(dir.resolve("config/vigil.jsonc"));
        assertTrue(config.contains("// Master switch for the entire mod."));
        assertTrue(host.console("vigil get general.enabled").contains("general.enabled = true"));
        host.ticks(3);
        assertEquals(3, Vigil.EVASION.invocations.get());
        host.server.stopServer();
        assertTrue(Files.exists(dir.resolve("config/vigil-players.json")));
        assertTrue(Files.exists(dir.resolve("config/vigil-baseline.json")));
    }
}
