// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.inventory;

/** How a slot was clicked. */
public enum ContainerInput {
    PICKUP
}
