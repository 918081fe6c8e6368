/*
 * Checks the first start in a fresh directory. One run in a separate JVM checks the files, the log
 * line and the command, and one in-process server counts the per-tick module calls.
 */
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

    /** The first start writes the documented config, logs "Vigil armed", registers /vigil, saves at stop. */
    @Test
    void startWritesConfigArmsRegistersCommandAndSavesAtStop() throws Exception {
        // The child JVM's output holds both the startup log and the answer to the typed get
        // command.
        String output = Host.runServer(dir, "vigil get general.enabled\n");
        assertTrue(output.contains("Vigil armed: freecam=true xray=true evasion=true"), output);
        assertTrue(output.contains("general.enabled = true"), output);
        assertTrue(Files.readString(dir.resolve("config/vigil.jsonc")).contains("// Master switch for the entire mod."));
        assertTrue(Files.exists(dir.resolve("config/vigil-players.json")));
        assertTrue(Files.exists(dir.resolve("config/vigil-baseline.json")));
    }

    /** The modules run every tick. */
    @Test
    void modulesRunEveryTick() throws Exception {
        // The other run was a separate process, so this JVM's static counter sees only these three
        // ticks and must read exactly three.
        new Host(dir).ticks(3);
        assertEquals(3, Vigil.EVASION.invocations.get());
    }
}
