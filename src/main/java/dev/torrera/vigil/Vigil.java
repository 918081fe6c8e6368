/*
 * Wires the anti-cheat into the server lifecycle and keeps one shared instance each of config,
 * log, player data, violation tracker, tick budget and the three modules in static fields, which
 * other classes reach through Vigil. Initialization loads the config, registers the freecam and
 * xray modules and the command. Server start stores the server, starts the log and loads the xray
 * baseline and, if enabled, player data. Stopping saves the baseline and player data, then stops
 * the log and clears the server. Each end of tick runs the budgeted module ticks plus periodic
 * decay and saving.
 */
package dev.torrera.vigil;

import dev.torrera.vigil.cmd.VigilCommand;
import dev.torrera.vigil.config.ConfigManager;
import dev.torrera.vigil.core.Budget;
import dev.torrera.vigil.core.Persistence;
import dev.torrera.vigil.core.PlayerDataManager;
import dev.torrera.vigil.core.ViolationTracker;
import dev.torrera.vigil.evasion.EvasionModule;
import dev.torrera.vigil.freecam.FreecamModule;
import dev.torrera.vigil.log.VigilLog;
import dev.torrera.vigil.xray.XrayModule;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vigil implements ModInitializer {
    public static final String MOD_ID = "vigil";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Assigned on SERVER_STARTED and set back to null on SERVER_STOPPING, so server() returns null
     * before start and after stop.
     */
    private static MinecraftServer server;

    public static final ConfigManager CONFIG = new ConfigManager();
    public static final VigilLog LOG = new VigilLog();
    public static final PlayerDataManager PLAYERS = new PlayerDataManager();
    public static final ViolationTracker VIOLATIONS = new ViolationTracker();
    public static final Budget BUDGET = new Budget();
    public static final FreecamModule FREECAM = new FreecamModule();
    public static final XrayModule XRAY = new XrayModule();
    public static final EvasionModule EVASION = new EvasionModule();

    @Override
    public void onInitialize() {
        // Config is loaded before anything registers; the callbacks below call CONFIG.get() each
        // time they run, so a later reload is seen without re-registering them.
        CONFIG.load();
        FREECAM.register();
        XRAY.register();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                VigilCommand.register(dispatcher));

        ServerLifecycleEvents.SERVER_STARTED.register(started -> {
            server = started;
            LOG.start(started);
            XRAY.loadBaseline(started);
            if (CONFIG.get().general.persistPlayerData) {
                Persistence.load(PLAYERS);
            }
            LOGGER.info("Vigil armed: freecam={} xray={} evasion={}", CONFIG.get().freecam.enabled,
                    CONFIG.get().xray.enabled, CONFIG.get().evasion.enabled);
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(stopping -> {
            // Both saves happen before LOG.stop(), while the log is still running.
            XRAY.saveBaseline(stopping);
            if (CONFIG.get().general.persistPlayerData) {
                Persistence.save(PLAYERS);
            }
            LOG.stop();
            server = null;
        });

        ServerTickEvents.END_SERVER_TICK.register(Vigil::tick);

        ServerPlayConnectionEvents.DISCONNECT.register((handler, minecraftServer) ->
                PLAYERS.onDisconnect(handler.getPlayer()));
    }

    /**
     * When the master switch is off it returns before the budget is begun, so no module tick,
     * decay or periodic save runs for that tick.
     */
    private static void tick(MinecraftServer minecraftServer) {
        if (!CONFIG.get().general.enabled) {
            return;
        }
        // The budget is begun with the configured microseconds before the freecam and evasion
        // ticks that share this tick.
        BUDGET.beginTick(CONFIG.get().general.tickBudgetMicros);
        FREECAM.tick(minecraftServer);
        EVASION.tick(minecraftServer);
        int tick = minecraftServer.getTickCount();
        // A tick count of 0 passes both modulo checks, so decay and saving also run on that tick.
        if (tick % 1200 == 0) {          // ~1 minute
            PLAYERS.decayAll(CONFIG.get());
        }
        // 12000 is 10 × 1200, so every save tick is also a decay tick, and decay runs before the
        // save.
        if (tick % 12000 == 0) {         // ~10 minutes
            XRAY.saveBaseline(minecraftServer);
            if (CONFIG.get().general.persistPlayerData) {
                Persistence.save(PLAYERS);
            }
        }
    }

    public static MinecraftServer server() {
        return server;
    }
}
