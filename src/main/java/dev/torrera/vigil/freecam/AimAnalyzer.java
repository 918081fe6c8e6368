package dev.torrera.vigil.freecam;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.CameraState;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.util.Checks;
import dev.torrera.vigil.util.Visibility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks the relationship between a player's aim and where a hidden target is,
 * and flags when the two stay in lockstep across enough samples to exclude
 * coincidence.
 *
 * <p>For each nearby player, every sample interval we compute the <i>bearing</i>
 * from the observer to the target (the yaw that would point at them) and compare
 * how much it changed with how much the observer's yaw changed. Only targets
 * that are hidden from the observer, moving, and close to the crosshair count.
 *
 * <p>Each matching sample adds to a running mean correlation; a sample below the
 * minimum correlation resets the window. Once enough samples have accumulated,
 * the observer is flagged.
 */
public class AimAnalyzer {

	public void tick(MinecraftServer server) {
		VigilConfig base = Vigil.CONFIG.get();
		if (!base.general.enabled || !base.freecam.enabled || !base.freecam.aim.enabled) return;
		// Work happens only on multiples of the interval; Math.max(1, ...) keeps a zero or
		// negative setting from causing a modulo by zero.
		if (server.getTickCount() % Math.max(1, base.freecam.aim.sampleIntervalTicks) != 0) return;
		int now = server.getTickCount();

		for (ServerLevel level : server.getAllLevels()) {
			List<ServerPlayer> players = level.players();
			if (players.size() < 2) continue;
			VigilConfig cfg = Vigil.CONFIG.forWorld(level.dimension().identifier().toString());
			if (!cfg.freecam.enabled || !cfg.freecam.aim.enabled) continue;

			for (ServerPlayer observer : players) {
				// This is a return, not a continue: once the budget runs out, all remaining levels
				// are skipped for this tick.
				if (!Vigil.BUDGET.available()) return;
				if (!Checks.subject(observer, cfg)) continue;
				long t0 = System.nanoTime();
				evaluate(observer, players, cfg, now);
				long spent = System.nanoTime() - t0;
				Vigil.BUDGET.spend(spent);
				Vigil.FREECAM.nanos.addAndGet(spent);
			}
		}
	}

	private void evaluate(ServerPlayer observer, List<ServerPlayer> players, VigilConfig cfg, int now) {
		VigilConfig.Freecam.Aim ac = cfg.freecam.aim;
		PlayerData data = Vigil.PLAYERS.get(observer);
		CameraState cam = data.camera;

		List<ServerPlayer> candidates = nearest(observer, players, ac.radius, ac.maxTargets);
		if (candidates.isEmpty()) {
			cam.aimTracks.clear();
			return;
		}

		// Drop tracks for players who left range — no point holding state for stale entries
		cam.aimTracks.keySet().removeIf(id -> candidates.stream().noneMatch(p -> p.getUUID().equals(id)));

		Vec3 eye = observer.getEyePosition();
		double observerYaw = observer.getYRot();

		for (ServerPlayer target : candidates) {
			UUID id = target.getUUID();
			CameraState.AimTrack track = cam.aimTracks.computeIfAbsent(id, k -> new CameraState.AimTrack());

			// A gap in sampling invalidates the window outright rather than being smoothed over; it is
			// measured in the global interval, which schedules the sampling
			if (now - track.lastSampleTick > Math.max(1, Vigil.CONFIG.get().freecam.aim.sampleIntervalTicks) * 4) {
				track.reset();
			}
			track.lastSampleTick = now;

			Vec3 targetCenter = target.getBoundingBox().getCenter();
			double bearing = bearingDegrees(eye, targetCenter);
			double speed = target.getDeltaMovement().horizontalDistance();
			boolean occluded = !Visibility.canSeeEntity(observer, target);
			double angleOff = Visibility.lookAngleDegrees(observer, targetCenter);

			// Only hidden, moving targets near the crosshair count; anything else breaks the chain
			boolean qualifies = occluded && speed >= ac.minTargetSpeed && angleOff <= ac.lockDegrees;

			// The bearing and yaw are still stored so that the next qualifying sample has a
			// baseline to diff against.
			if (!qualifies) {
				track.reset();
				track.lastBearing = bearing;
				track.lastYaw = observerYaw;
				continue;
			}

			// A NaN bearing or yaw means there is no baseline yet, so this sample only seeds them.
			if (!Double.isNaN(track.lastBearing) && !Double.isNaN(track.lastYaw)) {
				// Wrapping takes the short way across ±180. Going from 179 to -179 is +2, not
				// -358.
				double bearingDelta = wrapDegrees(bearing - track.lastBearing);
				double yawDelta = wrapDegrees(observerYaw - track.lastYaw);

				// A sample only contributes to the window if the bearing changed
				// enough to distinguish "tracking" from "aim parked still"
				if (Math.abs(bearingDelta) >= 0.35) {
					// Worked example: a bearing change of 4 and a yaw change of 3 give error 1, so
					// the score is 1 - 1/4 = 0.75. When the bearing change is below 1 degree, the
					// error is divided by 1 instead.
					double error = Math.abs(yawDelta - bearingDelta);
					// 1 for a perfect match, falling to 0 as the yaw error reaches the bearing change
					double score = 1.0 - Math.min(1.0, error / Math.max(Math.abs(bearingDelta), 1.0));

					if (score >= ac.minCorrelation) {
						// This is a running mean: the old mean is weighted by its sample count,
						// then the new score is added.
						track.correlation = (track.correlation * track.samples + score) / (track.samples + 1);
						track.samples++;
					} else {
						track.reset();
					}
				}
				// Too small a bearing change leaves the window untouched
			}
			track.lastBearing = bearing;
			track.lastYaw = observerYaw;

			if (track.samples >= ac.samplesToFlag) {
				double distance = eye.distanceTo(targetCenter);
				Vigil.VIOLATIONS.flag(observer, "freecam", "wallhack-aim", ac.vl,
					"tracked %s through cover for %d samples (correlation %.2f, %.1f blocks)"
						.formatted(target.getGameProfile().name(), track.samples, track.correlation, distance),
					observer.blockPosition(), cfg);
				// Resetting after a flag means the next flag for this target needs a full new
				// window.
				track.reset();
			}
		}
	}

	private List<ServerPlayer> nearest(ServerPlayer observer, List<ServerPlayer> players, double radius, int limit) {
		double r2 = radius * radius;
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : players) {
			if (p == observer || !p.isAlive()) continue;
			if (p.distanceToSqr(observer) <= r2) out.add(p);
		}
		if (out.size() > limit) {
			// Sorting happens only when the list is over the limit; the returned subList holds the
			// closest players.
			out.sort((a, b) -> Double.compare(a.distanceToSqr(observer), b.distanceToSqr(observer)));
			return out.subList(0, limit);
		}
		return out;
	}

	/** Yaw angle that points from {@code from} at {@code to}, in Minecraft's yaw convention. */
	private static double bearingDegrees(Vec3 from, Vec3 to) {
		double dx = to.x - from.x;
		double dz = to.z - from.z;
		// Yaw 0 faces +z and yaw 90 faces -x, hence the negated dx.
		return Math.toDegrees(Math.atan2(-dx, dz));
	}

	private static double wrapDegrees(double degrees) {
		// Java's % keeps the sign of the dividend, so d lies in (-360, 360); the steps below fold
		// it into (-180, 180]. For example, 350 becomes -10 and -190 becomes 170.
		double d = degrees % 360d;
		if (d > 180d) d -= 360d;
		if (d <= -180d) d += 360d;
		return d;
	}
}
