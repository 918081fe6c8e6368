/*
 * Drives one shared server from a freecam flag to its consequences. Each test rewrites thresholds
 * or settings and provokes reach-break flags by breaking a stone block seven blocks away. It then
 * checks chat warnings, kicks, bans, console commands, admin alerts, log and webhook output,
 * exemptions, decay and saved VL. Settings changed by one test carry into the next, so the order
 * is fixed. Each player joins at its own z and is told apart by name.
 */
package dev.torrera.vigil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import dev.torrera.vigil.config.ConfigManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Order matters: test 2 ends with a single 1000-VL log threshold and reach VL back at 6, so later
 * repeated flags neither warn nor kick.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActionsTest {
    @TempDir
    static Path dir;
    static Host host;
    static Path logs;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(dir);
        logs = dir.resolve("logs/vigil");
    }

    /** Edits vigil.jsonc as an operator would (lists and thresholds live there), then reloads. */
    static void edit(Consumer<JsonObject> change) throws IOException {
        Path file = dir.resolve("config/vigil.jsonc");
        // Comments are stripped before parsing; the pretty-printed rewrite drops them from the
        // file, and the reload still accepts it.
        JsonObject json = JsonParser.parseString(ConfigManager.stripComments(Files.readString(file))).getAsJsonObject();
        change.accept(json);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        host.console("vigil reload");
    }

    /**
     * Replaces the whole freecam threshold list with one entry, so thresholds set by an earlier
     * call are dropped, not added to.
     */
    static void thresholds(double vl, String action, String message) throws IOException {
        edit(json -> {
            JsonObject threshold = new JsonObject();
            threshold.addProperty("vl", vl);
            threshold.addProperty("action", action);
            threshold.addProperty("message", message);
            JsonArray list = new JsonArray();
            list.add(threshold);
            json.getAsJsonObject("freecam").add("thresholds", list);
        });
    }

    /** Breaks a block 7 blocks away: +6 freecam VL unless exempt. */
    static void overreach(ServerPlayer player) {
        BlockPos at = player.blockPosition();
        BlockPos far = new BlockPos(at.getX() + 7, at.getY() + 1, at.getZ());
        // The block is placed first so there is something to break; its center lies 7.0 blocks
        // east of a player at x 0.5.
        player.level().setBlockAndUpdate(far, Blocks.STONE.defaultBlockState());
        player.gameMode.destroyBlock(far);
    }

    static ServerPlayer join(String name, double z) {
        ServerPlayer player = host.join(name, 0.5, 64, z);
        host.ticks(1);
        return player;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for about 5 seconds, then asserts once more, for outputs such as log
        // files that may appear after the flag.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static String read(Path file) {
        try {
            // A missing file reads as empty, so await keeps polling instead of failing; an I/O
            // error is rethrown unchecked because a BooleanSupplier cannot throw checked
            // exceptions.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<Path> evidence(String player) throws IOException {
        // Try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(logs.resolve("evidence"))) {
            return files.filter(f -> f.getFileName().toString().endsWith("_" + player + "_freecam.json")).toList();
        }
    }

    /** Warn with placeholders and colours, re-armed by decay; a kick and a ban with evidence. */
    @Test
    @Order(1)
    void thresholdsRunTheirActionsOncePerCrossing() throws Exception {
        thresholds(5, "warn", "&eCareful %player%: %module% at %vl%");
        ServerPlayer warned = join("Warned", 0.5);
        // Two flags: VL 6.0 crosses 5 and warns; 12.0 is still above it, so the warning is not
        // repeated and chat holds one line.
        overreach(warned);
        overreach(warned);
        assertEquals("§eCareful Warned: freecam at 6.0", Host.text(warned.chat), "once for the crossing");
        // Five decay periods take 12.0 down to 4.5, 1.5 per 1200 ticks; that is under 5 and
        // re-arms the threshold, so the next flag's 10.5 warns again.
        host.ticks(5 * 1200);
        overreach(warned);
        assertEquals("§eCareful Warned: freecam at 10.5", warned.chat.get(1).getString(), "decay to 4.5 re-armed it");

        thresholds(10, "kick", "&cKicked: %player%");
        // With a threshold at 10 the first flag (6.0) does nothing and the second (12.0) kicks.
        ServerPlayer kicked = join("Kicked", 10.5);
        overreach(kicked);
        overreach(kicked);
        assertEquals("§cKicked: Kicked", kicked.connection.disconnectReason.getString());
        host.ticks(1);
        assertFalse(host.server.getPlayerList().getPlayers().contains(kicked));
        assertEquals(1, evidence("Kicked").size());
        String bundle = Files.readString(evidence("Kicked").get(0));
        assertTrue(bundle.contains("\"action\": \"kick\"") && bundle.contains("\"track\": [") && bundle.contains("freecam/reach-break"), bundle);

        thresholds(5, "ban", "&cBanned by Vigil");
        ServerPlayer banned = join("Banned", 20.5);
        overreach(banned);
        host.ticks(1);
        // Unlike the kick message, the stored ban reason keeps no colour code.
        assertEquals("Banned by Vigil", host.server.getPlayerList().getBans().get(new NameAndId(banned.getGameProfile())).reason());
        assertNull(host.join("Banned", 0.5, 64, 20.5), "a banned player's next join is refused");
        assertEquals(1, evidence("Banned").size());
    }

    /** A command action runs as the server; two thresholds crossed in one flag both run, in order. */
    @Test
    @Order(2)
    void commandActionRunsAndOneFlagCrossesSeveralThresholds() throws Exception {
        // The command runs after the crossing, so Commanded's VL reads 0.0 afterwards.
        thresholds(5, "command", "vigil resetvl %player%");
        overreach(join("Commanded", 30.5));
        assertTrue(host.console("vigil player Commanded").contains("vl: freecam 0.0"));
        edit(json -> {
            JsonObject freecam = json.getAsJsonObject("freecam");
            // A reach flag worth 12.0 takes VL from 0 past both 5 and 10 in one step.
            freecam.getAsJsonObject("reach").addProperty("vl", 12.0);
            JsonArray list = new JsonArray();
            // The higher threshold is listed first; the warn still reaches chat and the kick still
            // sets the reason, each showing VL 12.0.
            for (String[] t : new String[][] {{"10", "kick"}, {"5", "warn"}}) {
                JsonObject threshold = new JsonObject();
                threshold.addProperty("vl", Double.parseDouble(t[0]));
                threshold.addProperty("action", t[1]);
                threshold.addProperty("message", t[1] + " %vl%");
                list.add(threshold);
            }
            freecam.add("thresholds", list);
        });
        ServerPlayer both = join("Both", 40.5);
        overreach(both);
        assertEquals("warn 12.0", Host.text(both.chat));
        assertEquals("kick 12.0", both.connection.disconnectReason.getString());
        // Puts reach back at 6 and leaves one unreachable log threshold, so later tests only
        // record VL.
        host.console("vigil set freecam.reach.vl 6");
        thresholds(1000, "log", "");
    }

    /** Admins read violations and actions; others do not; notifyAdmins off stops it. */
    @Test
    @Order(3)
    void adminsAreAlerted() throws Exception {
        ServerPlayer admin = join("Admin", 50.5);
        // Op level 3 makes Admin a receiver of alerts; Peer, at the default level, receives none.
        admin.opLevel = 3;
        ServerPlayer peer = join("Peer", 60.5);
        overreach(join("Cheater", 70.5));
        // An alert names the check, the player, the added and total VL, and the measured distance
        // against the limit.
        assertTrue(Host.text(admin.chat).startsWith("§7[Vigil] §f[freecam/reach-break] Cheater vl+6.0=6.0 7.0 blocks (max 5.5)"));
        assertEquals(List.of(), peer.chat);
        host.console("vigil set general.notifyAdmins false");
        int seen = admin.chat.size();
        // Cheater was not kept, so it is found again by name in the player list.
        overreach(host.server.getPlayerList().getPlayers().stream().filter(p -> p.getGameProfile().name().equals("Cheater")).findFirst().orElseThrow());
        assertEquals(seen, admin.chat.size());
        host.console("vigil set general.notifyAdmins true");
    }

    /** The day's log, JSON lines, and the webhook for actions, or all with "all". */
    @Test
    @Order(4)
    void violationsReachEverySinkThatIsOn() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the handler keeps only the content field of
        // each post and answers 204 with no body.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(JsonParser.parseString(body).getAsJsonObject().get("content").getAsString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        try {
            assertTrue(host.console("vigil testwebhook").contains("Webhook is disabled or has no URL"));
            host.console("vigil set logging.webhookEnabled true");
            // Enabled but with a blank URL, the webhook is still refused.
            assertTrue(host.console("vigil testwebhook").contains("Webhook is disabled or has no URL"), "blank URL");
            host.console("vigil set logging.webhookUrl http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook");
            host.console("vigil set logging.jsonLines true");
            host.console("vigil testwebhook");
            assertEquals("**[test] webhook test fired by Server**", posts.poll(5, TimeUnit.SECONDS));

            ServerPlayer logged = join("Logged", 80.5);
            overreach(logged);
            Path log = logs.resolve("violations-" + LocalDate.now() + ".log");
            Path jsonl = logs.resolve("violations-" + LocalDate.now() + ".jsonl");
            // The broken block sits at 7,65,80 in the overworld; file writes are awaited because
            // they may land after the flag.
            await(() -> read(log).contains("] [freecam/reach-break] Logged vl+6.0=6.0 7.0 blocks (max 5.5) @ 7,65,80 minecraft:overworld"));
            await(() -> read(jsonl).contains("\"player\":\"Logged\",\"module\":\"freecam\",\"check\":\"reach-break\""));
            // At the default webhook level only actions post; this flag crosses no threshold, so
            // nothing arrives within half a second.
            assertNull(posts.poll(500, TimeUnit.MILLISECONDS), "a plain violation is not an action");
            host.console("vigil set logging.webhookLevel all");
            overreach(logged);
            assertTrue(posts.poll(5, TimeUnit.SECONDS).contains("[freecam/reach-break] Logged vl+6.0=12.0"));

            host.console("vigil set logging.file false");
            overreach(logged);
            assertTrue(posts.poll(5, TimeUnit.SECONDS).contains("Logged vl+6.0=18.0"));
            // The webhook still gets the third flag (18.0), while the day's log no longer gains
            // it.
            assertFalse(read(log).contains("Logged vl+6.0=18.0"), "file sink off");
        } finally {
            // Restored in finally so a failed assertion does not leave the webhook on or the file
            // log off for later tests.
            receiver.stop(0);
            host.console("vigil set logging.file true");
            host.console("vigil set logging.webhookEnabled false");
        }
    }

    /** Exempt players and conditions are not checked. */
    @Test
    @Order(5)
    void exemptPlayersAndConditionsAreNotChecked() throws Exception {
        edit(json -> json.getAsJsonObject("general").add("whitelist", JsonParser.parseString("[\"Listed\"]")));
        ServerPlayer op = join("Opped", 90.5);
        op.opLevel = 3;
        ServerPlayer creative = join("Creative", 100.5);
        creative.setGameMode(GameType.CREATIVE);
        ServerPlayer laggy = join("Laggy", 110.5);
        laggy.connection.setLatency(301);
        for (ServerPlayer p : new ServerPlayer[] {op, creative, join("Listed", 120.5), laggy}) overreach(p);
        ServerPlayer plain = join("Plain", 130.5);
        // A minimum of 21 TPS is above the 20 the server runs at, so checks pause; 15 puts it
        // back.
        host.console("vigil set general.minTps 21");
        overreach(plain);
        host.console("vigil set general.minTps 15");
        host.console("vigil set general.enabled false");
        overreach(plain);
        host.console("vigil set general.enabled true");
        for (String name : new String[] {"Opped", "Creative", "Listed", "Laggy", "Plain"}) {
            assertTrue(host.console("vigil player " + name).contains("no violations recorded"), name);
        }
    }

    /** Decay every 1200 ticks; a player who leaves keeps VL; it is saved at stop and back after a restart. */
    @Test
    @Order(6)
    void vlDecaysAndPersistsAcrossARestart() throws Exception {
        ServerPlayer leaver = join("Leaver", 140.5);
        overreach(leaver);
        overreach(leaver);
        leaver.connection.disconnect(Component.literal("bye"));
        // One decay period runs while the player is gone and takes 12.0 to 10.5.
        host.ticks(1200);
        assertFalse(host.server.getPlayerList().getPlayers().contains(leaver));
        assertTrue(host.console("vigil player Leaver").contains("vl: freecam 10.5"));
        host.server.stopServer();
        assertTrue(Files.readString(dir.resolve("config/vigil-players.json")).contains("\"name\": \"Leaver\""));
        // A new server on the same directory runs the console lines and stops; its output shows
        // the VL read back from the file.
        String restarted = Host.runServer(dir, "vigil player Leaver\nstop\n");
        assertTrue(restarted.contains("vl: freecam 10.5 / xray 0.0 / evasion 0.0"), restarted);
    }
}
