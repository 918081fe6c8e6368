// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.level.block.entity;

/** The extra state of a block such as a chest. */
public class BlockEntity {
}
