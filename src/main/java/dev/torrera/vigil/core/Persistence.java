/*
 * Saves and restores per-player violation standing in vigil-players.json in the Fabric config
 * directory, keyed by UUID string. save snapshots the manager into a fresh Store and rewrites the
 * whole file; load rebuilds PlayerData objects and hands them to the manager, which keeps any
 * entry already present. Failures in either direction are logged rather than thrown.
 */
package dev.torrera.vigil.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.torrera.vigil.Vigil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/** Persists violation levels across restarts. */
public final class Persistence {
    private Persistence() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static class Entry {
        public String name;
        public Map<String, Double> vl = new LinkedHashMap<>();
        public Map<String, Double> lastActioned = new LinkedHashMap<>();
        public long lastSeenMs;
        public long minedTotal;
    }

    public static class Store {
        public int version = 1;
        public Map<String, Entry> players = new LinkedHashMap<>();
    }

    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("vigil-players.json");
    }

    public static void save(PlayerDataManager manager) {
        Store store = new Store();
        for (PlayerData d : manager.all()) {
            // Players whose every module VL is at most 0.01 are left out, so they drop from the
            // file on the next save.
            if (d.vl.values().stream().noneMatch(v -> v > 0.01)) continue; // only players with a nonzero VL
            Entry e = new Entry();
            e.name = d.name;
            e.vl.putAll(d.vl);
            e.lastActioned.putAll(d.lastActioned);
            e.lastSeenMs = d.lastSeenMs;
            // Earlier and current-session counts are summed here and come back as minedEarlier on
            // load, where minedThisSession starts again from zero.
            e.minedTotal = d.minedEarlier + d.minedThisSession;
            store.players.put(d.uuid.toString(), e);
        }
        try {
            Files.createDirectories(path().getParent());
            Files.writeString(path(), GSON.toJson(store));
        } catch (Exception ex) {
            Vigil.LOGGER.error("Failed to save vigil-players.json", ex);
        }
    }

    public static void load(PlayerDataManager manager) {
        Path p = path();
        if (!Files.exists(p)) return;
        try {
            Store store = GSON.fromJson(Files.readString(p), Store.class);
            // An empty file parses to null, and players is null if the JSON sets it so; either
            // ends the load without restoring anyone.
            if (store == null || store.players == null) return;
            int restored = 0;
            for (Map.Entry<String, Entry> e : store.players.entrySet()) {
                UUID id;
                try {
                    // Keys that are not valid UUIDs are skipped instead of failing the whole load.
                    id = UUID.fromString(e.getKey());
                } catch (IllegalArgumentException bad) {
                    continue;
                }
                Entry entry = e.getValue();
                // A missing name falls back to the UUID string; null maps are skipped, leaving the
                // new object's empty maps.
                PlayerData d = new PlayerData(id, entry.name == null ? id.toString() : entry.name);
                if (entry.vl != null) d.vl.putAll(entry.vl);
                if (entry.lastActioned != null) d.lastActioned.putAll(entry.lastActioned);
                d.lastSeenMs = entry.lastSeenMs;
                d.minedEarlier = entry.minedTotal;
                manager.restore(d);
                restored++;
            }
            Vigil.LOGGER.info("Vigil restored violation levels for {} player(s)", restored);
        } catch (Exception ex) {
            Vigil.LOGGER.error("Failed to load vigil-players.json - starting fresh", ex);
        }
    }
}
