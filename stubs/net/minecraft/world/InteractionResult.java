// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
