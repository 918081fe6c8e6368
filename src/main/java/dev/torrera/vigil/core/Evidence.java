/*
 * Builds a JSON evidence bundle for one player at the moment of an action and writes it under the
 * log directory's evidence folder. The bundle joins live server facts (dimension, block position,
 * latency, rounded TPS) with the player's recorded violations and a thinned copy of the camera
 * snapshot history. Any exception during collection or writing is logged and swallowed, so the
 * caller's action goes ahead regardless.
 */
package dev.torrera.vigil.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.util.Checks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/** Writes evidence bundles for high-severity actions. */
public final class Evidence {
    private Evidence() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    public static class Bundle {
        public String player;
        public String uuid;
        public String timestamp;
        public String module;
        public String action;
        public double violationLevel;
        public String dimension;
        public int[] position;
        public int ping;
        public double serverTps;
        public List<String> violations = new ArrayList<>();
        public List<Track> track = new ArrayList<>();
    }

    public record Track(int tick, double x, double y, double z, float yaw, float pitch) {
    }

    public static void write(ServerPlayer player, PlayerData data, String module, String action,
                             double vl, Path logDir) {
        try {
            Bundle b = new Bundle();
            b.player = data.name;
            b.uuid = data.uuid.toString();
            b.timestamp = LocalDateTime.now().toString();
            b.module = module;
            b.action = action;
            b.violationLevel = vl;
            b.dimension = player.level().dimension().identifier().toString();
            b.position = new int[]{player.blockPosition().getX(), player.blockPosition().getY(),
                    player.blockPosition().getZ()};
            b.ping = player.connection.latency();
            // TPS is rounded to one decimal, e.g. 19.96 becomes 20.0; with no server attached it
            // is reported as 0.0.
            b.serverTps = player.level().getServer() == null ? 0.0
                    : Math.round(Checks.tps(player.level().getServer()) * 10.0) / 10.0;

            // Each record becomes one line: the epoch-millis instant, module/check, VL added and
            // resulting total, then the detail.
            for (PlayerData.ViolationRecord r : data.recentViolations) {
                b.violations.add("%s %s/%s +%.1f -> %.1f  %s".formatted(
                        Instant.ofEpochMilli(r.timeMs()), r.module(), r.check(), r.vlAdded(), r.vlTotal(), r.detail()));
            }
            // condense the rotation history to roughly 100 samples
            List<Snapshot> history = new ArrayList<>(data.camera.history);
            // Integer stride keeps every n-th snapshot: 250 entries give stride 2 and 125 samples,
            // 199 give stride 1 and all 199, so the count lands between 100 and 199 once history
            // reaches 100; shorter histories are kept whole.
            int stride = Math.max(1, history.size() / 100);
            for (int i = 0; i < history.size(); i += stride) {
                Snapshot s = history.get(i);
                b.track.add(new Track(s.tick(), round(s.eyeX()), round(s.eyeY()), round(s.eyeZ()), s.yaw(), s.pitch()));
            }

            Path dir = logDir.resolve("evidence");
            Files.createDirectories(dir);
            Path file = dir.resolve("%s_%s_%s.json".formatted(
                    LocalDateTime.now().format(FILE_TIME), sanitize(data.name), module));
            Files.writeString(file, GSON.toJson(b));
            Vigil.LOGGER.info("Vigil evidence bundle written: {}", file.getFileName());
        } catch (Exception e) {
            Vigil.LOGGER.error("Failed to write Vigil evidence bundle", e);
        }
    }

    /**
     * Rounds to two decimals, e.g. 64.127 becomes 64.13.
     */
    private static double round(double d) {
        return Math.round(d * 100.0) / 100.0;
    }

    /**
     * Any character outside letters, digits, underscore and hyphen becomes an underscore, e.g.
     * "a.b c" becomes "a_b_c", so the player name can sit inside the file name.
     */
    private static String sanitize(String name) {
        return name.replaceAll("[^A-Za-z0-9_-]", "_");
    }
}
