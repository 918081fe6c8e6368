// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Position (feet), rotation, a 0.6 x 1.8 box with eyes at 1.62, and movement over the last tick. */
public abstract class Entity {
    private final UUID uuid;
    protected Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 lastTickPosition;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;

    protected Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public abstract Component getName();

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Once a tick: the movement since the last tick. */
    public void tick() {
        Vec3 now = new Vec3(x, y, z);
        // This is the position change since the last tick, zero on the first, whereas the game
        // keeps a velocity set by physics and packets.
        deltaMovement = lastTickPosition == null ? Vec3.ZERO
                : new Vec3(x - lastTickPosition.x, y - lastTickPosition.y, z - lastTickPosition.z);
        lastTickPosition = now;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + 1.62, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public AABB getBoundingBox() {
        // A fixed standing box, while the game's player box shrinks with pose, such as crouching
        // or swimming.
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        removed = true;
    }

    public double distanceToSqr(Entity other) {
        double dx = other.x - x, dy = other.y - y, dz = other.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
