package dev.torrera.vigil.xray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.torrera.vigil.Vigil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opt-in learned baseline: an exponentially-weighted moving average of per-ore ratios (per 1000
 * mined blocks) across players' mining, persisted as vigil-baseline.json. A player well above
 * the learned norm earns a baseline VL, giving the static limits a second opinion.
 */
public class Baseline {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static class OreStat {
        public double mean;
        public double variance;
    }

    public static class Data {
        public long totalSamples = 0;
        public Map<String, OreStat> ores = new ConcurrentHashMap<>();
    }

    private volatile Data data = new Data();

    public long totalSamples() {
        return data.totalSamples;
    }

    /** EWMA update for one ore from one player window. */
    public void learn(String ore, double ratePer1000, int sampleBlocks, double alpha) {
        // learn is the only place a new ore entry is created.
        OreStat s = data.ores.computeIfAbsent(ore, k -> new OreStat());
        double delta = ratePer1000 - s.mean;
        s.mean += alpha * delta;
        // Incremental EWMA variance. With alpha 0.1, mean 0, variance 0 and rate 10: delta is 10,
        // mean becomes 1, and variance becomes 0.9 * (0 + 0.1 * 100) = 9.
        s.variance = (1 - alpha) * (s.variance + alpha * delta * delta);
        // Counts mined blocks, not calls. This is the figure compared against minSamples.
        data.totalSamples += sampleBlocks;
    }

    /** Standard deviations above the learned norm; 0 when nothing is known for the ore. */
    public double zScore(String ore, double ratePer1000) {
        OreStat s = data.ores.get(ore);
        if (s == null) {
            return 0;
        }
        // The 1e-9 floor keeps sqrt defined. A spread below 0.05 is treated as no information, so
        // nearly constant history cannot produce huge z-scores.
        double sd = Math.sqrt(Math.max(s.variance, 1e-9));
        if (sd < 0.05) {
            return 0;
        }
        return (ratePer1000 - s.mean) / sd;
    }

    public OreStat stat(String ore) {
        return data.ores.get(ore);
    }

    public void load(Path file) {
        try {
            if (Files.exists(file)) {
                Data loaded = GSON.fromJson(Files.readString(file), Data.class);
                // An empty file or one without ores keeps the current data instead of replacing it
                // with null.
                if (loaded != null && loaded.ores != null) {
                    data = loaded;
                }
            }
        } catch (Exception e) {
            Vigil.LOGGER.error("Failed to load vigil-baseline.json, starting fresh", e);
        }
    }

    public void save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(data));
        } catch (IOException e) {
            Vigil.LOGGER.error("Failed to save vigil-baseline.json", e);
        }
    }

    public void reset() {
        data = new Data();
    }
}
