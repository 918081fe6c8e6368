/*
 * Checks block breaks, block uses and entity attacks against reach, look angle and line of sight,
 * and runs the per-tick background checks. The Fabric callbacks installed by register each resolve
 * the world's config, record activity for the camera tracker, time the check into nanos and
 * invocations, and turn the result into allow or cancel. tick runs the camera tracker, the aim
 * analyzer and then the spectator guard. The guard compares each player's current game mode with
 * the one stored in their PlayerData on an earlier tick.
 */
package dev.torrera.vigil.freecam;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;
import dev.torrera.vigil.core.PlayerData;
import dev.torrera.vigil.util.Checks;
import dev.torrera.vigil.util.Visibility;

import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Checks interactions (breaking, using, attacking) against what the player could
 * legitimately interact with from where they actually are — reach, look angle and
 * line of sight — and runs the background checks (camera freeze, wallhack aim,
 * spectator guard).
 */
public class FreecamModule {
	/** Total time spent in this module's checks, in nanoseconds. */
	public final AtomicLong nanos = new AtomicLong();
	/** Number of measured interaction checks. */
	public final AtomicLong invocations = new AtomicLong();

	/**
	 * The tracker is ticked from here, but the callbacks record activity through its static
	 * markActivity.
	 */
	private final CameraTracker cameraTracker = new CameraTracker();
	private final AimAnalyzer aimAnalyzer = new AimAnalyzer();
	/**
	 * Fed only by the break and use callbacks, with the interacted block position.
	 */
	private final KnowledgeCorrelator knowledge = new KnowledgeCorrelator();

	public void register() {
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
			if (!(player instanceof ServerPlayer sp)) return true;
			VigilConfig cfg = Vigil.CONFIG.forWorld(level.dimension().identifier().toString());
			if (!cfg.freecam.enabled) return true;
			// Activity is recorded before the subject check, so exempt players still get a current
			// lastActivityTick for freeze bracketing.
			CameraTracker.markActivity(Vigil.PLAYERS.get(sp), sp.level().getServer());
			if (!Checks.subject(sp, cfg)) return true;
			long t0 = System.nanoTime();
			// The break is only cancelled if a check failed and cancelling is configured
			boolean allow = checkBlockInteraction(sp, pos, cfg, "break", cfg.freecam.los.cancelBlockBreak);
			// Runs even when the break is about to be cancelled.
			knowledge.onInteract(sp, pos, cfg, "mined");
			nanos.addAndGet(System.nanoTime() - t0);
			invocations.incrementAndGet();
			// True lets the break proceed; false cancels it.
			return allow;
		});

		UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
			if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
			VigilConfig cfg = Vigil.CONFIG.forWorld(level.dimension().identifier().toString());
			if (!cfg.freecam.enabled) return InteractionResult.PASS;
			CameraTracker.markActivity(Vigil.PLAYERS.get(sp), sp.level().getServer());
			if (!Checks.subject(sp, cfg)) return InteractionResult.PASS;
			long t0 = System.nanoTime();
			BlockPos pos = hitResult.getBlockPos();
			// Using a block also feeds the knowledge correlator
			boolean allow = checkBlockInteraction(sp, pos, cfg, "use", cfg.freecam.los.cancelBlockUse);
			knowledge.onInteract(sp, pos, cfg, "opened");
			nanos.addAndGet(System.nanoTime() - t0);
			invocations.incrementAndGet();
			// PASS leaves the use to other handlers and vanilla; FAIL cancels it.
			return allow ? InteractionResult.PASS : InteractionResult.FAIL;
		});

		AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
			if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
			VigilConfig cfg = Vigil.CONFIG.forWorld(level.dimension().identifier().toString());
			if (!cfg.freecam.enabled) return InteractionResult.PASS;
			CameraTracker.markActivity(Vigil.PLAYERS.get(sp), sp.level().getServer());
			if (!Checks.subject(sp, cfg)) return InteractionResult.PASS;
			long t0 = System.nanoTime();
			boolean allow = checkEntityAttack(sp, entity, cfg);
			nanos.addAndGet(System.nanoTime() - t0);
			invocations.incrementAndGet();
			return allow ? InteractionResult.PASS : InteractionResult.FAIL;
		});
	}

	public void tick(MinecraftServer server) {
		// Only the camera tracker is timed here, and invocations is not incremented, so
		// invocations counts interaction checks only.
		long t0 = System.nanoTime();
		cameraTracker.tick(server);
		nanos.addAndGet(System.nanoTime() - t0);
		aimAnalyzer.tick(server);
		spectatorGuard(server);
	}

	/** @return false to cancel the interaction: a check failed and {@code cancel} is set. */
	private boolean checkBlockInteraction(ServerPlayer sp, BlockPos pos, VigilConfig cfg, String kind, boolean cancel) {
		VigilConfig.Freecam f = cfg.freecam;
		Vec3 center = Vec3.atCenterOf(pos);
		// Measured to the block centre, not to its nearest face.
		double dist = sp.getEyePosition().distanceTo(center);
		boolean violated = false;

		if (f.reach.enabled) {
			// For example, a range of 4.5 plus a tolerance of 0.5 gives a maximum of 5.0, so a
			// block centre 5.2 blocks from the eye is flagged.
			double max = sp.blockInteractionRange() + f.reach.tolerance;
			if (dist > max) {
				Vigil.VIOLATIONS.flag(sp, "freecam", "reach-" + kind, f.reach.vl,
					"%.1f blocks (max %.1f)".formatted(dist, max), pos, cfg);
				violated = true;
			}
		}

		// Blocks closer than minDistance skip the sight test. Reach and line of sight flag
		// independently, so one interaction can raise both.
		if (f.los.enabled && dist >= f.los.minDistance && !Visibility.canSeeBlock(sp, pos)) {
			Vigil.VIOLATIONS.flag(sp, "freecam", "los-" + kind, f.los.vlBlock,
				"no line of sight, %.1f blocks".formatted(dist), pos, cfg);
			violated = true;
		}

		// Flags are raised regardless; the result is false only when something was violated and
		// cancel is set.
		return !(violated && cancel);
	}

	/** @return false to cancel the hit (see checkBlockInteraction). */
	private boolean checkEntityAttack(ServerPlayer sp, Entity target, VigilConfig cfg) {
		VigilConfig.Freecam f = cfg.freecam;
		Vec3 center = target.getBoundingBox().getCenter();
		double dist = sp.getEyePosition().distanceTo(center);
		BlockPos pos = target.blockPosition();
		boolean violated = false;

		if (f.reach.enabled) {
			// Measured from the eye to the nearest point of the target's hitbox
			double reach = Math.sqrt(target.getBoundingBox().distanceToSqr(sp.getEyePosition()));
			double max = sp.entityInteractionRange() + f.reach.tolerance;
			if (reach > max) {
				Vigil.VIOLATIONS.flag(sp, "freecam", "reach-entity", f.reach.vl,
					"hit %s at %.1f blocks (max %.1f)".formatted(target.getName().getString(), reach, max), pos, cfg);
				violated = true;
			}
		}

		if (f.angle.enabled) {
			double angle = Visibility.lookAngleDegrees(sp, center);
			if (angle > f.angle.maxAngleDegrees) {
				Vigil.VIOLATIONS.flag(sp, "freecam", "angle", f.angle.vl,
					"hit %s at %.0f deg off look direction".formatted(target.getName().getString(), angle), pos, cfg);
				violated = true;
			}
		}

		if (f.los.enabled && dist >= f.los.minDistance && !Visibility.canSeeEntity(sp, target)) {
			Vigil.VIOLATIONS.flag(sp, "freecam", "los-entity", f.los.vlEntity,
				"no line of sight to %s, %.1f blocks".formatted(target.getName().getString(), dist), pos, cfg);
			violated = true;
		}

		// Whether the hit is cancelled depends only on los.cancelEntityHit, whichever of the three
		// checks failed.
		return !(violated && f.los.cancelEntityHit);
	}

	/** Flags, and optionally reverts, switches into spectator mode that are not allowed. */
	private void spectatorGuard(MinecraftServer server) {
		// The global config gates the guard and supplies its allow rules; the world config is used
		// only for the flag.
		VigilConfig cfg = Vigil.CONFIG.get();
		VigilConfig.Freecam.SpectatorGuard guard = cfg.freecam.spectatorGuard;
		if (!cfg.general.enabled || !cfg.freecam.enabled || !guard.enabled) return;

		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			PlayerData data = Vigil.PLAYERS.get(p);
			GameType mode = p.gameMode.getGameModeForPlayer();
			String previous = data.lastGameMode;

			// Only a transition counts: a null previous mode, as on a player's first pass, just
			// records the mode, and staying in spectator is never flagged again.
			if (mode == GameType.SPECTATOR && previous != null && !previous.equals(GameType.SPECTATOR.getName())) {
				if (!isSpectatorAllowed(p, cfg)) {
					VigilConfig worldCfg = Vigil.CONFIG.forWorld(p.level().dimension().identifier().toString());
					Vigil.VIOLATIONS.flag(p, "freecam", "spectator", guard.vl,
						"unauthorized spectator mode (was " + previous + ")", p.blockPosition(), worldCfg);
					if (guard.revert) {
						// Restore the previous mode; the recorded mode keeps its value
						p.setGameMode(GameType.byName(previous, GameType.SURVIVAL));
						// Skipping the update keeps the pre-spectator mode stored, so if the
						// player is still in spectator on the next tick, the switch is detected
						// and flagged again.
						continue;
					}
				}
			}
			// Without revert, spectator is stored here, so an unreverted switch is flagged once.
			data.lastGameMode = mode.getName();
		}
	}

	private boolean isSpectatorAllowed(ServerPlayer p, VigilConfig cfg) {
		VigilConfig.Freecam.SpectatorGuard guard = cfg.freecam.spectatorGuard;
		// Operators pass only when allowOps is set and they meet the exempt op level.
		if (guard.allowOps && Checks.hasOpLevel(p.permissions(), cfg.general.exemptOpLevel)) return true;

		String name = p.getGameProfile().name();
		String uuid = p.getUUID().toString();
		for (String s : guard.allowedPlayers) {
			// Each entry may be a player name or a UUID string, compared case-insensitively.
			if (s.equalsIgnoreCase(name) || s.equalsIgnoreCase(uuid)) return true;
		}
		// Anyone not allowed above falls back to the general whitelist.
		return Checks.isWhitelisted(p, cfg);
	}
}
