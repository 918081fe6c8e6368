package dev.torrera.vigil.util;

import dev.torrera.vigil.config.VigilConfig;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.GameType;

/**
 * Shared "is this player actually under test right now" gate. Every module consults this before
 * evaluating a player so exemptions, whitelisting, and lag conditions stay consistent.
 */
public final class Checks {

    private Checks() {}

    /**
     * True when a player with this permission set clears the given op level. Levels 1-4 map to the
     * vanilla moderator, gamemaster, admin and owner permissions.
     */
    public static boolean hasOpLevel(PermissionSet permissions, int level) {
        // A level of 0 or below passes every player, so exemptOpLevel <= 0 exempts everyone from
        // checks.
        if (level <= 0) {
            return true;
        }
        return switch (level) {
            case 1 -> permissions.hasPermission(Permissions.COMMANDS_MODERATOR);
            case 2 -> permissions.hasPermission(Permissions.COMMANDS_GAMEMASTER);
            case 3 -> permissions.hasPermission(Permissions.COMMANDS_ADMIN);
            case 4 -> permissions.hasPermission(Permissions.COMMANDS_OWNER);
            // Levels above 4 match no one, so no player is exempted by op level.
            default -> false;
        };
    }

    /** True when Vigil should evaluate this player at all. */
    public static boolean subject(ServerPlayer player, VigilConfig cfg) {
        if (!cfg.general.enabled) {
            return false;
        }
        if (hasOpLevel(player.permissions(), cfg.general.exemptOpLevel)) {
            return false;
        }
        GameType mode = player.gameMode.getGameModeForPlayer();
        if (cfg.general.exemptCreative && mode == GameType.CREATIVE) {
            return false;
        }
        // Spectators are never evaluated, whatever the config says.
        if (mode == GameType.SPECTATOR) {
            return false;
        }
        if (isWhitelisted(player, cfg)) {
            return false;
        }
        if (player.connection.latency() > cfg.general.maxPingMs) {
            return false;
        }
        MinecraftServer server = player.level().getServer();
        // With no server available the TPS gate is skipped and the player stays under test.
        if (server != null && tps(server) < cfg.general.minTps) {
            return false;
        }
        return true;
    }

    public static boolean isWhitelisted(ServerPlayer player, VigilConfig cfg) {
        String name = player.getGameProfile().name();
        String uuid = player.getUUID().toString();
        // Entries match the profile name or the dashed UUID string, both case-insensitively.
        for (String s : cfg.general.whitelist) {
            if (s.equalsIgnoreCase(name) || s.equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }

    /** Current tick rate derived from the rolling average tick time, capped at the target 20. */
    public static double tps(MinecraftServer server) {
        double msPerTick = server.getAverageTickTimeNanos() / 1_000_000.0;
        // The 1 ms floor avoids division by zero. For example, 50 ms per tick gives 20, 100 ms
        // gives 10, and 20 ms gives 50, which is capped to 20.
        return Math.min(20.0, 1000.0 / Math.max(msPerTick, 1.0));
    }
}
