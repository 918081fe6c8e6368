/*
 * Immutable eye position and rotation at one server tick.
 */
package dev.torrera.vigil.core;

import net.minecraft.world.phys.Vec3;

public record Snapshot(int tick, double eyeX, double eyeY, double eyeZ, float yaw, float pitch) {
    public Vec3 eye() {
        return new Vec3(eyeX, eyeY, eyeZ);
    }
}
