package dev.torrera.vigil.evasion;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.NetState;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.util.Checks;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Detectors for clients that bend the movement packet rhythm.
 *
 * <ul>
 *   <li><b>Blink</b> — a stall without movement packets, followed by a burst of
 *       many packets within a single tick.</li>
 *   <li><b>Timer</b> — more movement packets per second, averaged over a window
 *       of seconds, than the configured maximum allows.</li>
 * </ul>
 *
 * Every per-player computation costs only integer operations.
 */
public class EvasionModule {

	/** Total time spent in {@link #tick}, in nanoseconds. */
	public final AtomicLong nanos = new AtomicLong();
	/** Number of measured {@link #tick} runs. */
	public final AtomicLong invocations = new AtomicLong();

	public void tick(MinecraftServer server) {
		VigilConfig base = Vigil.CONFIG.get();
		if (!base.general.enabled || !base.evasion.enabled) return;

		long t0 = System.nanoTime();
		// Every 20th server tick closes a bucket, so each bucket holds 20 ticks of packets.
		boolean secondBoundary = server.getTickCount() % 20 == 0;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			PlayerData data = Vigil.PLAYERS.get(player);
			NetState net = data.net;
			// getAndSet(0) reads and clears the counter in one atomic step, so packets counted
			// during this tick land in the next tick instead of being lost.
			int packets = net.movePackets.getAndSet(0);

			// Cooldowns run down even for players who are not being judged
			if (net.blinkCooldown > 0) net.blinkCooldown--;
			if (net.timerCooldown > 0) net.timerCooldown--;

			VigilConfig cfg = Vigil.CONFIG.forWorld(player.level().dimension().identifier().toString());
			boolean judged = cfg.evasion.enabled && Checks.subject(player, cfg);

			// This always runs, even for players who are not judged, so ticksSincePacket keeps
			// counting for everyone.
			checkBlink(player, net, packets, cfg, judged);

			net.secondAccumulator += packets;
			if (secondBoundary) {
				net.perSecond[net.perSecondIndex] = net.secondAccumulator;
				// perSecond is a ring buffer; perSecondIndex always points one past the newest
				// bucket, which is the slot overwritten next.
				net.perSecondIndex = (net.perSecondIndex + 1) % net.perSecond.length;
				net.secondsRecorded++;
				net.secondAccumulator = 0;
				checkTimer(player, net, cfg, judged);
			}
		}
		nanos.addAndGet(System.nanoTime() - t0);
		invocations.incrementAndGet();
	}

	private void checkBlink(ServerPlayer player, NetState net, int packets, VigilConfig cfg, boolean judged) {
		VigilConfig.Evasion.Blink bc = cfg.evasion.blink;
		if (packets == 0) {
			net.ticksSincePacket++;
			return;
		}
		// The gap counts only the silent ticks before this one. For example, 40 empty ticks
		// followed by a tick with 12 packets gives a gap of 40, reported as 2.0s.
		int gap = net.ticksSincePacket;
		net.ticksSincePacket = 0;

		if (!bc.enabled || !judged || net.blinkCooldown > 0) return;
		if (gap < bc.gapTicks || packets < bc.burstPackets) return;

		// The cooldown drops by one every tick, so a player gets at most one blink flag per 100
		// ticks.
		net.blinkCooldown = 100;
		Vigil.VIOLATIONS.flag(player, "evasion", "blink", bc.vl,
			"%.1fs movement stall then %d packets in one tick".formatted(gap / 20.0, packets),
			player.blockPosition(), cfg);
	}

	private void checkTimer(ServerPlayer player, NetState net, VigilConfig cfg, boolean judged) {
		VigilConfig.Evasion.Timer tc = cfg.evasion.timer;
		if (!tc.enabled || !judged || net.timerCooldown > 0) return;

		// The clamp to 1..perSecond.length keeps the division nonzero and stops the loop from
		// reading any slot twice.
		int window = Math.min(Math.max(1, tc.windowSeconds), net.perSecond.length);
		if (net.secondsRecorded < window) return;  // not enough history yet

		int total = 0;
		for (int i = 0; i < window; i++) {
			// floorMod wraps backwards past slot 0. For example, with length 10 and index 0, i=0
			// reads slot 9.
			int idx = Math.floorMod(net.perSecondIndex - 1 - i, net.perSecond.length);
			total += net.perSecond[idx];
		}
		double rate = (double) total / window;
		if (rate <= tc.maxPacketsPerSecond) return;

		// This check only runs once per second, so 200 ticks of cooldown skips about 10 of its
		// runs.
		net.timerCooldown = 200;
		Vigil.VIOLATIONS.flag(player, "evasion", "timer", tc.vl,
			"%.1f movement packets/s sustained over %ds (vanilla is 20)".formatted(rate, window),
			player.blockPosition(), cfg);
	}
}
