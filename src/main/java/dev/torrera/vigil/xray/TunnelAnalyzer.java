package dev.torrera.vigil.xray;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.PlayerData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tunnel-geometry detection: each broken block extends the player's {@link PathGeometry} record
 * (turns are detected between successive blocks, so this uses every mine, not just ores). When
 * enough turns have been seen, a payoff ratio above the threshold flags via a cooldown-gated
 * "tunnel-geometry" check.
 */
public class TunnelAnalyzer {

    public void onBlockMined(ServerPlayer player, BlockPos pos, boolean wasOre, VigilConfig cfg) {
        VigilConfig.Xray.Tunnel tc = cfg.xray.tunnel;
        if (!tc.enabled) {
            return;
        }
        PlayerData data = Vigil.PLAYERS.get(player);
        PathGeometry path = data.path;
        // The path is fed before the cooldown check, so geometry keeps building during cooldown.
        path.accept(pos.getX(), pos.getY(), pos.getZ(), wasOre, tc.turnPayoffBlocks);
        // Flags only once enough turns exist and the cooldown is at or below zero.
        if (path.turns < tc.minTurns || data.tunnelCooldown > 0) {
            return;
        }
        double ratio = path.payoffRatio();
        // A ratio exactly at the threshold does not flag.
        if (ratio <= tc.payoffRatioThreshold) {
            return;
        }
        // The cooldown is set before flagging, so this path cannot fire again until it runs down.
        data.tunnelCooldown = tc.cooldownBlocks;
        Vigil.VIOLATIONS.flag(player, "xray", "tunnel-geometry", tc.vl,
                "%d of %d direction changes led straight to ore (%.0f%%)"
                        .formatted(path.payoffs, path.turns, ratio * 100), pos, cfg);
    }
}
