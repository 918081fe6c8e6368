package dev.torrera.vigil.freecam;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.CameraState;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.core.Snapshot;
import dev.torrera.vigil.util.Visibility;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.phys.Vec3;

/**
 * Checks a block interaction against what the player's camera could have seen. Shortly after a
 * bracketed freeze, interacting with a container or a configured ore that was never visible from any
 * of several replayed viewpoints is flagged as impossible knowledge.
 * <p>
 * The verification is a line-of-sight replay against the position history, not a single ray from the
 * current position. The block counts as known if <i>any</i> of a handful of evenly spread viewpoints
 * gave clear sight.
 *
 * @see CameraState
 */
public class KnowledgeCorrelator {

    /**
     * Runs when a player interacts with a block. Raises at most one impossible-knowledge flag per
     * bracketed freeze, and only within windowTicks after that freeze ends.
     */
    public void onInteract(ServerPlayer player, BlockPos pos, VigilConfig cfg, String kind) {
        VigilConfig.Freecam.Knowledge kc = cfg.freecam.knowledge;
        if (!kc.enabled) return;

        MinecraftServer server = player.level().getServer();
        if (server == null) return;

        PlayerData data = Vigil.PLAYERS.get(player);
        CameraState cam = data.camera;
        if (!cam.lastFreezeBracketed) return;

        int sinceFreeze = server.getTickCount() - cam.lastFreezeEndTick;
        // A freeze end recorded later than the current tick gives a negative gap and is ignored,
        // the same as one that has fallen outside the window.
        if (sinceFreeze < 0 || sinceFreeze > kc.windowTicks) return;

        if (!isWorthScouting(player, pos, cfg)) return;

        Vec3 center = Vec3.atCenterOf(pos);

        // Too close and the answer is meaningless
        double distance = player.getEyePosition().distanceTo(center);
        if (distance < kc.minDistance) return;

        // Uses the server tick for both the window and the history cutoff, so the snapshot ticks
        // are compared on the same clock.
        List<Snapshot> samples = evenlySpaced(cam, kc.historyTicks, kc.replaySamples, server.getTickCount());
        if (samples.size() < 2) return; // not enough recorded viewpoints to judge

        // The replay time is charged to the shared budget and the freecam counter whether or not
        // the block turns out to be visible.
        long t0 = System.nanoTime();
        boolean everVisible = false;
        for (Snapshot s : samples) {
            if (Visibility.canSeeBlockFrom(player.level(), s.eye(), pos, player)) {
                everVisible = true;
                break;
            }
        }
        long spent = System.nanoTime() - t0;
        Vigil.BUDGET.spend(spent);
        Vigil.FREECAM.nanos.addAndGet(spent);

        // The block counts as known if any single replayed viewpoint had clear sight of it. The
        // break above stops at the first hit.
        if (everVisible) return;

        // Ticks are divided by 20 to give seconds. For example, 30 ticks after a 60-tick freeze
        // reads "1.5s after a 3.0s freeze".
        Vigil.VIOLATIONS.flag(player, "freecam", "impossible-knowledge", kc.vl,
                "%s a %s never visible across %d replayed viewpoints, %.1fs after a %.1fs freeze"
                        .formatted(kind, describe(player, pos), samples.size(),
                                sinceFreeze / 20.0, cam.lastFreezeLength / 20.0), pos, cfg);

        // One flag per freeze
        cam.lastFreezeBracketed = false;
    }

    /**
     * Containers always qualify. Other blocks qualify only if they are listed as ores in the xray
     * config, to avoid hardcoding what counts as an ore.
     */
    private boolean isWorthScouting(ServerPlayer player, BlockPos pos, VigilConfig cfg) {
        if (player.level().getBlockEntity(pos) instanceof Container) return true;
        // The registry key string has to match the keys of cfg.xray.ores exactly, or an ore block
        // is never scouted.
        String id = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()).toString();
        return cfg.xray.ores.containsKey(id);
    }

    private String describe(ServerPlayer player, BlockPos pos) {
        return player.level().getBlockEntity(pos) instanceof Container ? "container" : "buried ore";
    }

    /** Up to {@code count} in-window snapshots, spread across the whole span rather than clumped
     *  at the most recent end. */
    private List<Snapshot> evenlySpaced(CameraState cam, int historyTicks, int count, int now) {
        List<Snapshot> eligible = new ArrayList<>();
        for (Snapshot s : cam.history) {
            // A snapshot exactly historyTicks old is still included.
            if (now - s.tick() <= historyTicks) eligible.add(s);
        }
        if (eligible.size() <= count) return eligible;

        List<Snapshot> out = new ArrayList<>(count);
        // Picks indices from the first to the last eligible snapshot inclusive. With 10 eligible
        // and count 4, step is 3 and the indices are 0, 3, 6 and 9.
        double step = (double) (eligible.size() - 1) / (count - 1);
        for (int i = 0; i < count; i++) {
            out.add(eligible.get((int) Math.round(i * step)));
        }
        return out;
    }
}
