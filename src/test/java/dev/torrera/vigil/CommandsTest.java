/*
 * Exercises the /vigil command tree on one shared server, mostly from the console. It covers
 * status, reload of a commented or broken file, and toggle and set/get with validation and saving.
 * It also covers player records, the violation list, the learned baseline, tab completion, the
 * admin permission level and per-world overrides. Tests share the config file and have no fixed
 * order, so several change a setting and then put it back.
 */
package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.torrera.vigil.config.ConfigManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {
    @TempDir
    static Path dir;
    static Host host;
    static Path config;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(dir);
        config = dir.resolve("config/vigil.jsonc");
    }

    /**
     * A null player means the server's own command source; otherwise the player's source is used,
     * so that player's permission level decides what is suggested.
     */
    static List<String> complete(ServerPlayer player, String line) throws CommandSyntaxException {
        var source = player == null ? host.server.createCommandSourceStack() : host.server.createCommandSourceStack(player);
        return host.server.getCommands().getDispatcher().getCompletionSuggestions(line, source).getList();
    }

    /** Breaks a block 7 blocks away: one reach-break flag. */
    static ServerPlayer flaggedPlayer(String name, ServerLevel level, int x) {
        ServerPlayer player = host.join(name, level, x, 64, 0);
        host.ticks(1);
        // The player stands at integer x, so the block center at x + 7.5 lies 7.5 blocks away,
        // over the 5.5 limit, for one flag of 6.0.
        BlockPos far = new BlockPos(x + 7, 65, 0);
        level.setBlockAndUpdate(far, Blocks.STONE.defaultBlockState());
        player.gameMode.destroyBlock(far);
        return player;
    }

    /** The status block at the console. */
    @Test
    void statusShowsSwitchesTpsAndBaseline() {
        // A fresh server shows every module on, 20 TPS and no baseline samples yet.
        String status = host.console("vigil");
        assertTrue(status.contains("master on freecam on xray on evasion on"), status);
        assertTrue(status.contains("tps 20.0 tracked players"), status);
        assertTrue(status.contains("baseline samples 0/20000 (learning)"), status);
    }

    /** Comments are allowed; a malformed file keeps the previous values and stays as written. */
    @Test
    void reloadReadsCommentsAndKeepsPreviousConfigOnMalformedFile() throws Exception {
        // A block comment and a line comment around the edited value must not stop the reload.
        Files.writeString(config, Files.readString(config).replace("\"sensitivity\": 3.0,",
                "/* was 3 */ \"sensitivity\": 3.5, // edited"));
        host.console("vigil reload");
        assertEquals("xray.ratio.sensitivity = 3.5", host.console("vigil get xray.ratio.sensitivity"));
        // A double comma makes the file unparsable; the reload keeps 3.5 and does not rewrite the
        // file.
        String broken = Files.readString(config).replace("\"sensitivity\": 3.5,", "\"sensitivity\": 9,,");
        Files.writeString(config, broken);
        host.console("vigil reload");
        assertEquals("xray.ratio.sensitivity = 3.5", host.console("vigil get xray.ratio.sensitivity"));
        assertEquals(broken, Files.readString(config));
        // Puts the original 3.0 back for other tests.
        Files.writeString(config, broken.replace("9,,", "3.0,"));
        host.console("vigil reload");
    }

    @Test
    void commentMarkersInsideStringsAreKept() {
        assertEquals("{\"u\": \"http://x/*y*/\" } ", ConfigManager.stripComments("{\"u\": \"http://x/*y*/\" /* c */} // d"));
    }

    /** Each toggle flips its switch and the file follows. */
    @Test
    void toggleFlipsAndSaves() throws Exception {
        assertEquals("[Vigil] xray is now off (saved).", host.console("vigil toggle xray"));
        // Saving keeps the explanatory comment above the switch and the file's four-space
        // indentation.
        assertTrue(Files.readString(config).contains("\"xray\": {\n    // Master switch for every anti-xray check below.\n    \"enabled\": false"));
        host.console("vigil toggle xray");
        assertTrue(Files.readString(config).contains("anti-xray check below.\n    \"enabled\": true"));
        assertEquals("[Vigil] evasion is now off (saved).", host.console("vigil toggle evasion"));
        // Switched back so other tests run with evasion on.
        host.console("vigil toggle evasion");
    }

    /** Set shows old -> new and saves; bad values and unknown paths are refused; paths complete. */
    @Test
    void setValidatesSavesAndCompletesPaths() throws Exception {
        // The reply shows the old and new value; the file then holds the new one.
        assertEquals("[Vigil] xray.tunnel.vl: 14.0 -> 15.5 (saved).", host.console("vigil set xray.tunnel.vl 15.5"));
        assertTrue(Files.readString(config).contains("\"vl\": 15.5"));
        // Booleans are accepted in any case.
        assertEquals("[Vigil] logging.jsonLines: false -> true (saved).", host.console("vigil set logging.jsonLines TRUE"));
        assertEquals("[Vigil] general.enabled: expected true/false", host.console("vigil set general.enabled maybe"));
        // maxPingMs takes whole numbers only.
        assertEquals("[Vigil] general.maxPingMs: not a valid number: 1.5", host.console("vigil set general.maxPingMs 1.5"));
        assertTrue(host.console("vigil set no.such 1").startsWith("[Vigil] Unknown setting 'no.such'"));
        // Completion offers every full path that starts with the typed prefix.
        assertEquals(List.of("xray.ratio.enabled", "xray.ratio.windowBlocks", "xray.ratio.minBlocks",
                "xray.ratio.sensitivity", "xray.ratio.vl", "xray.ratio.cooldownBlocks"), complete(null, "vigil set xray.ra"));
        // Restores the jsonLines value that was false before.
        host.console("vigil set logging.jsonLines false");
    }

    @Test
    void getReadsAValueAndRefusesAnUnknownPath() {
        // 15.0 is the stored minimum TPS.
        assertEquals("general.minTps = 15.0", host.console("vigil get general.minTps"));
        assertEquals("[Vigil] Unknown setting 'general.nope'.", host.console("vigil get general.nope"));
    }

    /** A flagged player's record, its reset, and the global list; names complete. */
    @Test
    void playerResetAndViolations() throws Exception {
        flaggedPlayer("Alex", host.server.overworld(), 100);
        // The lookup ignores case: alex finds Alex.
        String record = host.console("vigil player alex");
        assertTrue(record.contains("== Vigil: Alex ==\nvl: freecam 6.0 / xray 0.0 / evasion 0.0"), record);
        assertTrue(record.contains("freecam/reach-break +6.0→6.0 7.5 blocks (max 5.5)"), record);
        assertEquals(List.of("Alex"), complete(null, "vigil player al"));
        assertTrue(host.console("vigil violations 3").contains("[freecam/reach-break] Alex vl+6.0=6.0"));
        assertTrue(host.console("vigil violations").startsWith("== last "));
        // The count must lie between 1 and 100; the replies are the argument parser's own range
        // errors.
        assertEquals("Integer must not be less than 1, found 0", host.console("vigil violations 0"));
        assertEquals("Integer must not be more than 100, found 101", host.console("vigil violations 101"));
        assertEquals("[Vigil] Violation levels for Alex reset.", host.console("vigil resetvl Alex"));
        assertTrue(host.console("vigil player Alex").contains("vl: freecam 0.0"));
        // An unknown name reports that nothing is tracked.
        assertEquals("[Vigil] No data for 'Nobody' (nothing tracked yet).", host.console("vigil player Nobody"));
    }

    @Test
    void baselineShowsAndResets() {
        // The baseline becomes active only at 20000 samples.
        assertTrue(host.console("vigil baseline").startsWith("== learned mining baseline ==\nsamples 0 (active at 20000)"));
        assertEquals("[Vigil] Learned baseline wiped - relearning from zero.", host.console("vigil baseline reset"));
    }

    /** adminOpLevel: a player below it can neither run nor complete /vigil; one at it can, in chat. */
    @Test
    void adminLevelGatesPlayers() throws Exception {
        ServerPlayer guest = host.join("Guest", 0, 64, 50);
        // Below adminOpLevel the command is not visible at all, so it fails as unknown and offers
        // no completion.
        assertEquals("Unknown or incomplete command: vigil status<--[HERE]", host.chat(guest, "vigil status"));
        assertEquals(List.of(), complete(guest, "vig"));
        ServerPlayer admin = host.join("Admin", 0, 64, 60);
        admin.opLevel = 3;
        // Replies to a player carry § colour codes.
        assertTrue(host.chat(admin, "/vigil status").startsWith("§6== Vigil status =="));
        assertEquals(List.of("vigil"), complete(admin, "vig"));
    }

    /** A worlds entry changes the setting in that dimension only. */
    @Test
    void worldOverrideAppliesInThatDimensionOnly() throws Exception {
        // worlds is keyed by dimension id; this entry raises reach tolerance only in the nether,
        // so the same 7.5-block break flags in the overworld but not there.
        Files.writeString(config, Files.readString(config).replace("\"worlds\": {}",
                "\"worlds\": {\"minecraft:the_nether\": {\"freecam\": {\"reach\": {\"tolerance\": 10.0}}}}"));
        host.console("vigil reload");
        flaggedPlayer("Nether", host.server.nether(), 200);
        flaggedPlayer("Over", host.server.overworld(), 300);
        assertTrue(host.console("vigil player Nether").contains("no violations recorded"));
        assertFalse(host.console("vigil player Over").contains("no violations recorded"));
    }
}
