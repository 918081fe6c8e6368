/*
 * Turns each detection into a violation: flag adds the amount to the module's VL, records it on
 * the player, sends an audit line to a shared 200-line buffer, the log and online admins, then
 * checks thresholds. Thresholds run in ascending order and each fires once until decay pulls
 * lastActioned below it again. Actions range from logging to warning, kicking, banning or running
 * a command, with kick and ban optionally writing an evidence bundle first.
 */
package dev.torrera.vigil.core;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.util.Checks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

/**
 * Centralizes VL accrual, logging, admin notification, and threshold actions for every module.
 */
public class ViolationTracker {
    /**
     * Newest audit lines across all players, guarded by synchronizing on the deque itself in both
     * flag and recent.
     */
    private final ArrayDeque<String> recentGlobal = new ArrayDeque<>();

    public void flag(ServerPlayer player, String module, String check, double amount, String detail,
                     BlockPos pos, VigilConfig cfg) {
        PlayerData data = Vigil.PLAYERS.get(player);
        double total = data.vl(module) + amount;
        data.vl.put(module, total);
        data.recordViolation(new PlayerData.ViolationRecord(
                System.currentTimeMillis(), module, check, amount, total, detail));

        // --- audit line ---
        String dim = player.level().dimension().identifier().toString();
        // Coordinates are appended only when enabled in config and a position is given.
        String coords = cfg.logging.coords && pos != null
                ? " @ %d,%d,%d %s".formatted(pos.getX(), pos.getY(), pos.getZ(), dim) : "";
        String line = "[%s/%s] %s vl+%.1f=%.1f %s%s".formatted(
                module, check, data.name, amount, total, detail, coords);
        synchronized (recentGlobal) {
            recentGlobal.addLast(line);
            while (recentGlobal.size() > 200) recentGlobal.removeFirst();
        }
        Vigil.LOG.violation(line, false, data.name, module, check, amount, total, detail,
                pos, dim);
        notifyAdmins(player.level().getServer(), cfg, "§7[Vigil] §f" + line);

        fireThresholds(player, data, module, total, cfg);
    }

    private void fireThresholds(ServerPlayer player, PlayerData data, String module, double total,
                                VigilConfig cfg) {
        // Modules other than freecam and evasion use the xray thresholds.
        List<VigilConfig.Threshold> thresholds = switch (module) {
            case "freecam" -> cfg.freecam.thresholds;
            case "evasion" -> cfg.evasion.thresholds;
            default -> cfg.xray.thresholds;
        };
        double lastActioned = data.lastActioned.getOrDefault(module, 0.0);
        // Run every threshold newly crossed since the last action, in ascending order.
        List<VigilConfig.Threshold> sorted = new ArrayList<>(thresholds);
        sorted.sort((a, b) -> Double.compare(a.vl, b.vl));
        for (VigilConfig.Threshold t : sorted) {
            // E.g. thresholds 10 and 20 with lastActioned 0 and total 25: both run, 10 first, and
            // 20 is stored; a later flag at 26 runs neither.
            if (total >= t.vl && lastActioned < t.vl) {
                lastActioned = t.vl;
                runAction(player, data, module, total, t, cfg);
            }
        }
        // Stores the highest threshold reached so far, not the VL itself.
        data.lastActioned.put(module, lastActioned);
    }

    // ---- actions --------------------------------------------------------

    private void runAction(ServerPlayer player, PlayerData data, String module, double total,
                           VigilConfig.Threshold t, VigilConfig cfg) {
        MinecraftServer server = player.level().getServer();
        // A missing action is treated as log; the action is lower-cased, so "KICK" matches kick.
        String action = t.action == null ? "log" : t.action.toLowerCase();
        // Placeholders take the player name, module and total to one decimal; a null message
        // becomes empty.
        String msg = (t.message == null ? "" : t.message)
                .replace("%player%", data.name)
                .replace("%module%", module)
                .replace("%vl%", "%.1f".formatted(total));

        String actionLine = "[%s] ACTION %s -> %s (vl %.1f) %s".formatted(module, action, data.name, total, msg);
        Vigil.LOG.violation(actionLine, true, data.name, module, "action:" + action,
                0.0, total, msg, player.blockPosition(), player.level().dimension().identifier().toString());
        notifyAdmins(server, cfg, "§c[Vigil] §f" + actionLine);

        // evidence bundle for severe actions
        if (cfg.logging.evidenceBundles && ("kick".equals(action) || "ban".equals(action))) {
            // Written before the switch, so the bundle captures the player's position and ping
            // before any kick or ban disconnects them.
            Evidence.write(player, data, module, action, total, Vigil.LOG.logDir());
        }

        switch (action) {
            case "log" -> {
                /* audit line is enough */
            }
            case "warn" -> player.sendSystemMessage(colored(msg));
            case "kick" -> player.connection.disconnect(colored(msg));
            case "ban" -> {
                // Without a server the ban is skipped and the player stays connected.
                if (server == null) return;
                UserBanList bans = server.getPlayerList().getBans();
                // The ban entry's reason is the message with colour codes removed.
                bans.add(new UserBanListEntry(new NameAndId(player.getGameProfile()),
                        null, "Vigil", null, strip(msg)));
                player.connection.disconnect(colored(msg));
            }
            case "command" -> {
                if (server != null) {
                    // The message text is run as a command from the server's own command source.
                    server.getCommands().performPrefixedCommand(
                            server.createCommandSourceStack(), msg);
                }
            }
            default -> Vigil.LOGGER.warn("Unknown threshold action '{}' in config", t.action);
        }
    }

    // ---- admins / queries ----------------------------------------------

    private void notifyAdmins(MinecraftServer server, VigilConfig cfg, String message) {
        // Only players meeting the configured op level receive the message.
        if (!cfg.general.notifyAdmins || server == null) return;
        Component c = Component.literal(message);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (Checks.hasOpLevel(p.permissions(), cfg.general.adminOpLevel)) {
                p.sendSystemMessage(c);
            }
        }
    }

    public List<String> recent(int count) {
        synchronized (recentGlobal) {
            List<String> out = new ArrayList<>(recentGlobal);
            // Returns up to count newest lines from a copy, oldest first, so callers never touch
            // the live deque.
            return out.subList(Math.max(0, out.size() - count), out.size());
        }
    }

    public static Component colored(String s) {
        // Turns & colour codes into section signs, e.g. "&cKicked" shows in red.
        return Component.literal(s.replace('&', '§'));
    }

    private static String strip(String s) {
        // Drops each & or § with its following character, then trims, e.g. "&cBanned " becomes
        // "Banned".
        return s.replaceAll("[&§].", "").trim();
    }
}
