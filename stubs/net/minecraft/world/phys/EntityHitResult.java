// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.phys;

/** Where a hit landed on an entity. */
public class EntityHitResult extends HitResult {
    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
