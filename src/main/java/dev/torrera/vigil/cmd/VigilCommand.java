/*
 * Defines the admin /vigil command tree: status diagnostics, config get, set and toggle with
 * saving, per-player violation reports and resets, recent violations, xray baseline show and
 * reset, and a webhook test. Every branch sits under one requires() check that compares the
 * source's permissions with the configured admin op level. Config paths come from
 * CONFIG.flatten(), used by both tab completion and get/set, so only flattened fields can be
 * reached. Handlers build one text block with § colour codes and send it through feedback(), while
 * errors go through sendFailure and return 0.
 */
package dev.torrera.vigil.cmd;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.ConfigManager;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.gui.VigilGui;
import dev.torrera.vigil.util.Checks;
import dev.torrera.vigil.xray.Baseline;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * /vigil - in-game configuration and diagnostics. Tab completion reads the flattened config.
 * Writes are validated by the config field before being saved. Admin-only via permission level.
 */
public final class VigilCommand {
    private VigilCommand() {}

    /**
     * Formats violation timestamps as wall-clock time in the JVM's default time zone, with no date
     * part.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    /**
     * The config is flattened on each completion request, so suggestions always match the current
     * set of keys.
     */
    private static final SuggestionProvider<CommandSourceStack> CONFIG_PATHS = (ctx, builder) ->
            SharedSuggestionProvider.suggest(Vigil.CONFIG.flatten().keySet(), builder);

    /**
     * Matching ignores case, but the suggestion keeps the stored capitalisation; typing "ste"
     * offers "Steve".
     */
    private static final SuggestionProvider<CommandSourceStack> TRACKED_PLAYERS = (ctx, builder) -> {
        for (PlayerData data : Vigil.PLAYERS.all()) {
            // Only names that start with what was typed so far are offered.
            if (data.name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(data.name);
            }
        }
        return builder.buildFuture();
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires() predicate reads adminOpLevel from the live config each time it is
        // evaluated, so a changed level applies without re-registering. Bare /vigil runs status,
        // and the violations count is limited by Brigadier to 1..100, defaulting to 10.
        dispatcher.register(literal("vigil")
                .requires(source -> Checks.hasOpLevel(source.permissions(), Vigil.CONFIG.get().general.adminOpLevel))
                .executes(VigilCommand::status)
                .then(literal("status").executes(VigilCommand::status))
                .then(literal("reload").executes(VigilCommand::reload))
                .then(literal("gui").executes(VigilCommand::gui))
                .then(literal("toggle")
                        .then(literal("freecam").executes(ctx -> toggle(ctx, "freecam")))
                        .then(literal("xray").executes(ctx -> toggle(ctx, "xray")))
                        .then(literal("evasion").executes(ctx -> toggle(ctx, "evasion"))))
                .then(literal("set")
                        .then(argument("path", StringArgumentType.word()).suggests(CONFIG_PATHS)
                                .then(argument("value", StringArgumentType.greedyString())
                                        .executes(VigilCommand::set))))
                .then(literal("get")
                        .then(argument("path", StringArgumentType.word()).suggests(CONFIG_PATHS)
                                .executes(VigilCommand::get)))
                .then(literal("player")
                        .then(argument("name", StringArgumentType.word()).suggests(TRACKED_PLAYERS)
                                .executes(VigilCommand::player)))
                .then(literal("resetvl")
                        .then(argument("name", StringArgumentType.word()).suggests(TRACKED_PLAYERS)
                                .executes(VigilCommand::resetVl)))
                .then(literal("violations")
                        .executes(ctx -> violations(ctx, 10))
                        .then(argument("count", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> violations(ctx, IntegerArgumentType.getInteger(ctx, "count")))))
                .then(literal("baseline")
                        .executes(VigilCommand::baselineShow)
                        .then(literal("reset").executes(VigilCommand::baselineReset)))
                .then(literal("testwebhook").executes(VigilCommand::testWebhook)));
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        VigilConfig cfg = Vigil.CONFIG.get();
        double tps = Checks.tps(ctx.getSource().getServer());
        StringBuilder sb = new StringBuilder("§6== Vigil status ==\n");
        sb.append("§7master §f").append(onOff(cfg.general.enabled))
                .append(" §7freecam §f").append(onOff(cfg.freecam.enabled))
                .append(" §7xray §f").append(onOff(cfg.xray.enabled))
                .append(" §7evasion §f").append(onOff(cfg.evasion.enabled)).append('\n');
        sb.append("§7tps §f%.1f".formatted(tps))
                .append(" §7tracked players §f").append(Vigil.PLAYERS.size())
                .append(" §7log queue §f").append(Vigil.LOG.queueDepth()).append('\n');
        sb.append("§7freecam checks §f").append(Vigil.FREECAM.invocations.get())
                .append(" §7avg §f").append(avgMicros(Vigil.FREECAM.nanos.get(), Vigil.FREECAM.invocations.get())).append("\u00b5s\n");
        sb.append("§7xray checks §f").append(Vigil.XRAY.invocations.get())
                .append(" §7avg §f").append(avgMicros(Vigil.XRAY.nanos.get(), Vigil.XRAY.invocations.get())).append("\u00b5s\n");
        sb.append("§7evasion ticks §f").append(Vigil.EVASION.invocations.get())
                .append(" §7avg §f").append(avgMicros(Vigil.EVASION.nanos.get(), Vigil.EVASION.invocations.get())).append("\u00b5s\n");
        // shedRatio() is treated as a fraction and scaled to a percentage; 0.0125 prints as 1.25%,
        // with %% producing the literal percent sign.
        sb.append("§7tick budget §f").append(cfg.general.tickBudgetMicros).append("\u00b5s")
                .append(" §7shed §f%.2f%%".formatted(Vigil.BUDGET.shedRatio() * 100)).append('\n');
        // The baseline is labelled active once total samples reach minSamples; with minSamples
        // 5000, 4999 shows learning and 5000 shows active.
        sb.append("§7baseline samples §f").append(Vigil.XRAY.baseline().totalSamples())
                .append("§7/§f").append(cfg.xray.baseline.minSamples)
                .append(Vigil.XRAY.baseline().totalSamples() >= cfg.xray.baseline.minSamples ? " §a(active)" : " §e(learning)");
        feedback(ctx, sb.toString());
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Only the config is re-read; player data, the baseline and the module counters keep their
        // current values.
        Vigil.CONFIG.load();
        feedback(ctx, "§a[Vigil] Config reloaded from vigil.jsonc.");
        return 1;
    }

    private static int gui(CommandContext<CommandSourceStack> ctx) {
        // getPlayer() returns null when the source is not a player, such as the server console.
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal(
                    "§c[Vigil] /vigil gui needs to be run by a player - use /vigil status from console."));
            return 0;
        }
        VigilGui.open(player);
        return 1;
    }

    private static int toggle(CommandContext<CommandSourceStack> ctx, String module) {
        VigilConfig cfg = Vigil.CONFIG.get();
        boolean now;
        // The flag is flipped in place on the live config object and then saved; the tree only
        // passes the three module literals, so the default branch is reached only for xray.
        switch (module) {
            // The chained assignment makes now hold the newly written state.
            case "freecam" -> now = cfg.freecam.enabled = !cfg.freecam.enabled;
            case "evasion" -> now = cfg.evasion.enabled = !cfg.evasion.enabled;
            default -> now = cfg.xray.enabled = !cfg.xray.enabled;
        }
        Vigil.CONFIG.save();
        feedback(ctx, "§a[Vigil] " + module + " is now " + onOff(now) + "§a (saved).");
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx) {
        String path = StringArgumentType.getString(ctx, "path");
        // The greedy argument takes the rest of the line, spaces included; trim() drops
        // surrounding whitespace before the field validates it.
        String value = StringArgumentType.getString(ctx, "value").trim();
        Map<String, ConfigManager.FieldRef> flat = Vigil.CONFIG.flatten();
        ConfigManager.FieldRef ref = flat.get(path);
        if (ref == null) {
            ctx.getSource().sendFailure(Component.literal("§c[Vigil] Unknown setting '" + path
                    + "'. Tab-complete shows valid paths; lists/ores/thresholds are edited in vigil.jsonc."));
            return 0;
        }
        // The old value is read before set() so the reply can show before and after. set() returns
        // an error text on rejection, and then save() is not called.
        String old = ref.getString();
        String err = ref.set(value);
        if (err != null) {
            ctx.getSource().sendFailure(Component.literal("§c[Vigil] " + path + ": " + err));
            return 0;
        }
        Vigil.CONFIG.save();
        // The new value is read back through getString(), so the reply shows it as the field
        // stores it rather than as typed.
        feedback(ctx, "§a[Vigil] " + path + ": §7" + old + " §a-> §f" + ref.getString() + " §a(saved).");
        return 1;
    }

    private static int get(CommandContext<CommandSourceStack> ctx) {
        String path = StringArgumentType.getString(ctx, "path");
        ConfigManager.FieldRef ref = Vigil.CONFIG.flatten().get(path);
        if (ref == null) {
            ctx.getSource().sendFailure(Component.literal("§c[Vigil] Unknown setting '" + path + "'."));
            return 0;
        }
        feedback(ctx, "§7" + path + " = §f" + ref.getString());
        return 1;
    }

    private static int player(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        PlayerData data = Vigil.PLAYERS.byName(name);
        if (data == null) {
            ctx.getSource().sendFailure(Component.literal("§c[Vigil] No data for '" + name + "' (nothing tracked yet)."));
            return 0;
        }
        StringBuilder sb = new StringBuilder("§6== Vigil: " + data.name + " ==\n");
        sb.append("§7vl: §ffreecam %.1f §7/ §fxray %.1f §7/ §fevasion %.1f\n"
                .formatted(data.vl("freecam"), data.vl("xray"), data.vl("evasion")));
        sb.append("§7mined this session: §f").append(data.minedThisSession)
                .append(" §7window: §f").append(data.window.size()).append(" blocks\n");
        // Per-ore counts for the current window are listed only when there are any, each with the
        // minecraft: prefix removed.
        if (!data.windowCounts.isEmpty()) {
            sb.append("§7window ores: §f");
            data.windowCounts.forEach((ore, count) -> sb.append(shortId(ore)).append('=').append(count).append(' '));
            sb.append('\n');
        }
        if (data.recentViolations.isEmpty()) {
            sb.append("§7no violations recorded");
        } else {
            sb.append("§7last violations:");
            int shown = 0;
            // Walks recentViolations from its last element backwards; the post-increment in the
            // loop condition lets at most 8 entries through.
            Iterator<PlayerData.ViolationRecord> it = data.recentViolations.descendingIterator();
            while (it.hasNext() && shown++ < 8) {
                PlayerData.ViolationRecord record = it.next();
                // timeMs is epoch milliseconds, printed as HH:mm:ss in the server's zone, followed
                // by the added and resulting level.
                sb.append("\n§8").append(TIME.format(Instant.ofEpochMilli(record.timeMs()))).append(" §7")
                        .append(record.module()).append('/').append(record.check())
                        .append(" §f+%.1f→%.1f §7".formatted(record.vlAdded(), record.vlTotal()))
                        .append(record.detail());
            }
        }
        feedback(ctx, sb.toString());
        return 1;
    }

    private static int resetVl(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "name");
        PlayerData data = Vigil.PLAYERS.byName(name);
        if (data == null) {
            ctx.getSource().sendFailure(Component.literal("§c[Vigil] No data for '" + name + "'."));
            return 0;
        }
        // Only violation levels, lastActioned and hiddenStreak are cleared; the mining window, ore
        // counts, session count and violation history stay, so /vigil player still lists past
        // violations.
        data.vl.clear();
        data.lastActioned.clear();
        data.hiddenStreak = 0;
        feedback(ctx, "§a[Vigil] Violation levels for " + data.name + " reset.");
        return 1;
    }

    private static int violations(CommandContext<CommandSourceStack> ctx, int count) {
        // recent() may return fewer lines than asked for, so the header uses lines.size() rather
        // than count.
        List<String> lines = Vigil.VIOLATIONS.recent(count);
        if (lines.isEmpty()) {
            feedback(ctx, "§7[Vigil] No violations recorded since startup.");
            return 1;
        }
        feedback(ctx, "§6== last " + lines.size() + " violations ==\n§f" + String.join("\n", lines));
        return 1;
    }

    private static int baselineShow(CommandContext<CommandSourceStack> ctx) {
        VigilConfig cfg = Vigil.CONFIG.get();
        Baseline bl = Vigil.XRAY.baseline();
        StringBuilder sb = new StringBuilder("§6== learned mining baseline ==\n");
        sb.append("§7samples §f").append(bl.totalSamples())
                .append(" §7(active at ").append(cfg.xray.baseline.minSamples).append(")\n");
        // Only ores listed in the config are shown, in the config's key order, and ores without a
        // stat yet are skipped.
        for (String ore : cfg.xray.ores.keySet()) {
            Baseline.OreStat stat = bl.stat(ore);
            if (stat == null) {
                continue;
            }
            // Variance is clamped at zero before the square root, so a slightly negative value
            // prints an sd of 0.00 instead of NaN.
            sb.append("§7").append(shortId(ore)).append(": §fmean %.2f §7sd %.2f /1000 blocks\n"
                    .formatted(stat.mean, Math.sqrt(Math.max(stat.variance, 0.0))));
        }
        feedback(ctx, sb.toString());
        return 1;
    }

    private static int baselineReset(CommandContext<CommandSourceStack> ctx) {
        // The wipe is in memory; Vigil writes the baseline on server stop and every 12000 ticks,
        // so a saved copy is replaced only then.
        Vigil.XRAY.baseline().reset();
        feedback(ctx, "§a[Vigil] Learned baseline wiped - relearning from zero.");
        return 1;
    }

    private static int testWebhook(CommandContext<CommandSourceStack> ctx) {
        VigilConfig.Logging log = Vigil.CONFIG.get().logging;
        // Both the enabled flag and a non-blank URL are required before anything is sent.
        if (!log.webhookEnabled || log.webhookUrl.isBlank()) {
            ctx.getSource().sendFailure(Component.literal(
                    "§c[Vigil] Webhook is disabled or has no URL (logging.webhookEnabled / logging.webhookUrl)."));
            return 0;
        }
        // The test goes through LOG.violation with the command source's name in the text, so the
        // entry can be told apart from real ones.
        Vigil.LOG.violation("[test] webhook test fired by " + ctx.getSource().getTextName(), true);
        feedback(ctx, "§a[Vigil] Test message queued to webhook.");
        return 1;
    }

    private static void feedback(CommandContext<CommandSourceStack> ctx, String msg) {
        // Passing false to sendSuccess means the reply goes only to the sender and is not
        // broadcast to other operators.
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
    }

    private static String onOff(boolean b) {
        return b ? "§aon§f" : "§coff§f";
    }

    /**
     * Integer division by count and then 1000 truncates to whole microseconds; 4,500,000 ns over
     * 300 calls gives 15000 ns, shown as 15. A zero count returns "0" to avoid dividing by zero.
     */
    private static String avgMicros(long nanos, long count) {
        return count == 0 ? "0" : String.valueOf(nanos / count / 1000);
    }

    private static String shortId(String id) {
        // "minecraft:" is 10 characters, so minecraft:diamond_ore becomes diamond_ore; ids from
        // other namespaces keep their prefix.
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }
}
