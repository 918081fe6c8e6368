package dev.torrera.vigil.freecam;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.CameraState;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.core.Snapshot;
import dev.torrera.vigil.util.Checks;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Records each player's eye position and rotation history, and detects
 * <b>camera freezes</b>: rotation held constant for a window right after real
 * activity. A detached camera leaves the player's own rotation untouched, so a
 * freeze of the configured length, bracketed by activity, is flagged.
 */
public class CameraTracker {
	/** Summed eye movement per tick above which the player counts as active. */
	private static final double MOVE_EPSILON = 0.003;

	public void tick(MinecraftServer server) {
		VigilConfig base = Vigil.CONFIG.get();
		if (!base.general.enabled || !base.freecam.enabled) return;
		int now = server.getTickCount();

		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			PlayerData data = Vigil.PLAYERS.get(player);
			VigilConfig cfg = Vigil.CONFIG.forWorld(player.level().dimension().identifier().toString());
			sample(player, data, cfg, now);
		}
	}

	private void sample(ServerPlayer player, PlayerData data, VigilConfig cfg, int now) {
		VigilConfig.Freecam.Camera cc = cfg.freecam.camera;
		CameraState cam = data.camera;
		Vec3 eye = player.getEyePosition();
		float yaw = player.getYRot();
		float pitch = player.getXRot();

		// History is kept even with the camera check off: the knowledge correlator reads it
		int keep = Math.max(cfg.freecam.knowledge.historyTicks, 40);
		// The peek happens before the push so that previous is the prior tick's snapshot, not this
		// one.
		Snapshot previous = cam.history.peekLast();
		cam.push(new Snapshot(now, eye.x, eye.y, eye.z, yaw, pitch), keep);

		if (previous != null) {
			// This is the Manhattan distance of eye movement, compared as a sum against
			// MOVE_EPSILON.
			double moved = Math.abs(eye.x - previous.eyeX()) + Math.abs(eye.y - previous.eyeY())
				+ Math.abs(eye.z - previous.eyeZ());
			if (moved > MOVE_EPSILON) cam.lastActivityTick = now;
		}

		if (!cc.enabled) {
			// The rotation stays current while the check is off, so turning it back on compares
			// against a recent rotation.
			cam.lastYaw = yaw;
			cam.lastPitch = pitch;
			return;
		}

		// A NaN lastYaw means no prior sample exists, so a player's first tick never counts as
		// frozen.
		boolean frozen = !Float.isNaN(cam.lastYaw)
			&& Math.abs(yaw - cam.lastYaw) < cc.freezeEpsilonDegrees
			&& Math.abs(pitch - cam.lastPitch) < cc.freezeEpsilonDegrees;

		if (frozen) {
			cam.frozenTicks++;
		} else {
			// endFreeze reads frozenTicks, so it has to run before the counter is cleared.
			if (cam.frozenTicks > 0) endFreeze(player, data, cfg, now);
			cam.frozenTicks = 0;
		}
		cam.lastYaw = yaw;
		cam.lastPitch = pitch;
	}

	/** A freeze just ended. Records it and flags it if its length is in range and it started right after activity. */
	private void endFreeze(ServerPlayer player, PlayerData data, VigilConfig cfg, int now) {
		VigilConfig.Freecam.Camera cc = cfg.freecam.camera;
		CameraState cam = data.camera;
		int length = cam.frozenTicks;
		cam.lastFreezeLength = length;
		cam.lastFreezeBracketed = false;

		if (length < cc.minFreezeTicks || length > cc.maxFreezeTicks) return;

		// The freeze must start shortly after real activity. Subtracted in long, so a player with no
		// activity yet (Integer.MIN_VALUE) does not overflow into a bracketed freeze.
		int freezeStart = now - length;
		if ((long) freezeStart - cam.lastActivityTick > cc.activityBracketTicks) return;

		cam.lastFreezeEndTick = now;
		cam.lastFreezeBracketed = true;
		// The bracket state is recorded even when no flag is raised, either because vl is 0 or
		// because the player is exempt.
		if (cc.vl > 0 && Checks.subject(player, cfg)) {
			Vigil.VIOLATIONS.flag(player, "freecam", "camera-freeze", cc.vl,
				"rotation bit-frozen for %.1fs between activity".formatted(length / 20.0),
				player.blockPosition(), cfg);
		}
	}

	/** Records that the player just did something that counts as activity. */
	public static void markActivity(PlayerData data, MinecraftServer server) {
		if (server != null) data.camera.lastActivityTick = server.getTickCount();
	}
}
