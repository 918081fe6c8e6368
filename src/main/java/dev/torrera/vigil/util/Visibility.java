package dev.torrera.vigil.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Line of sight and look direction for the freecam checks. Rays are cast through the world's
 * blocks with the level's clip; a target counts as seen when no block stops the ray before it.
 */
public final class Visibility {

    private Visibility() {}

    /** True when the ray from the player's eye to the block's center meets no other block first. */
    public static boolean canSeeBlock(ServerPlayer player, BlockPos pos) {
        return canSeeBlockFrom(player.level(), player.getEyePosition(), pos, player);
    }

    /** The same from any eye position, such as one replayed from the player's history. */
    public static boolean canSeeBlockFrom(Level level, Vec3 eye, BlockPos pos, ServerPlayer player) {
        BlockHitResult hit = level.clip(new ClipContext(eye, Vec3.atCenterOf(pos),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos);
    }

    /** True when a clear ray runs from the player's eye to the target's eyes or to its center. */
    public static boolean canSeeEntity(ServerPlayer player, Entity target) {
        return isClear(player, target.getEyePosition()) || isClear(player, target.getBoundingBox().getCenter());
    }

    private static boolean isClear(ServerPlayer player, Vec3 to) {
        return player.level().clip(new ClipContext(player.getEyePosition(), to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
    }

    /**
     * Degrees between the player's look direction (from yaw and pitch) and the direction from the
     * eye to the point: 0 straight ahead, 180 straight behind.
     */
    public static double lookAngleDegrees(ServerPlayer player, Vec3 point) {
        double yaw = Math.toRadians(player.getYRot());
        double pitch = Math.toRadians(player.getXRot());
        // Yaw 0 faces +z and yaw 90 faces -x; a positive pitch looks down.
        double lookX = -Math.sin(yaw) * Math.cos(pitch);
        double lookY = -Math.sin(pitch);
        double lookZ = Math.cos(yaw) * Math.cos(pitch);
        Vec3 eye = player.getEyePosition();
        double dx = point.x - eye.x;
        double dy = point.y - eye.y;
        double dz = point.z - eye.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) {
            return 0;
        }
        double cos = (lookX * dx + lookY * dy + lookZ * dz) / length;
        return Math.toDegrees(Math.acos(Math.clamp(cos, -1.0, 1.0)));
    }
}
