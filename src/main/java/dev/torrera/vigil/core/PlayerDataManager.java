/*
 * Owns the PlayerData for every known player in a concurrent map keyed by UUID. get creates or
 * refreshes an entry for an online player, restore fills entries from disk without replacing
 * existing ones, onDisconnect trims buffers but keeps violation levels, and decayAll lowers levels
 * and drops long-absent clean players.
 */
package dev.torrera.vigil.core;

import dev.torrera.vigil.config.VigilConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlayerDataManager {
    private final Map<UUID, PlayerData> players = new ConcurrentHashMap<>();

    public PlayerData get(ServerPlayer player) {
        // The profile name and last-seen time are refreshed on every call, not only on creation.
        PlayerData d = players.computeIfAbsent(player.getUUID(),
                id -> new PlayerData(id, player.getGameProfile().name()));
        d.name = player.getGameProfile().name();
        d.lastSeenMs = System.currentTimeMillis();
        return d;
    }

    public PlayerData getIfPresent(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * Case-insensitive linear scan; returns the first match in map iteration order, or null.
     */
    public PlayerData byName(String name) {
        for (PlayerData d : players.values()) {
            if (d.name.equalsIgnoreCase(name)) return d;
        }
        return null;
    }

    public Iterable<PlayerData> all() {
        return players.values();
    }

    public int size() {
        return players.size();
    }

    public List<PlayerData> flagged() {
        List<PlayerData> out = new ArrayList<>();
        for (PlayerData d : players.values()) {
            if (d.totalVl() > 0.01) out.add(d);
        }
        // Highest total VL first; totalVl is recomputed on each comparison.
        out.sort(Comparator.comparingDouble(PlayerData::totalVl).reversed());
        return out;
    }

    /**
     * Restore a player's standing from disk. Only fills slots - never overwrites live data.
     */
    public void restore(PlayerData data) {
        players.putIfAbsent(data.uuid, data);
    }

    public void onDisconnect(ServerPlayer player) {
        // keep data (VL persists), but drop the heavy buffers.
        PlayerData d = players.get(player.getUUID());
        if (d != null) {
            d.lastSeenMs = System.currentTimeMillis();
            d.camera.history.clear();
            d.camera.aimTracks.clear();
            d.trail.clear();
        }
    }

    /**
     * VL decay - called once per minute.
     */
    public void decayAll(VigilConfig cfg) {
        long now = System.currentTimeMillis();
        // An entry is removed only when every module decayed to zero, or it has none, and the
        // player was last seen over two hours ago.
        players.entrySet().removeIf(e -> {
            PlayerData d = e.getValue();
            boolean clean = true;
            for (Map.Entry<String, Double> v : d.vl.entrySet()) {
                // E.g. decay 1.0 turns VL 3.0 into 2.0 and lowers lastActioned from 5.0 to 2.0, so
                // a threshold at 5.0 can fire again once VL climbs back to 5.0.
                double nv = Math.max(0.0, v.getValue() - cfg.general.vlDecayPerMinute);
                v.setValue(nv);
                if (nv > 0) clean = false;
                // rebound: a module that has decayed below its fired threshold re-arms.
                d.lastActioned.merge(v.getKey(), nv, Math::min);
            }
            // entirely clean AND gone for over two hours: drop from memory
            return clean && (now - d.lastSeenMs) > 2 * 60 * 60 * 1000L;
        });
    }
}
