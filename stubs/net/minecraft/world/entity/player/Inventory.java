// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.entity.player;

public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }
}
