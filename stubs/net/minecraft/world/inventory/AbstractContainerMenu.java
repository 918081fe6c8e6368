// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** Sends changed slots to the client; the stand-in has no client, so there is nothing to send. */
    public void broadcastChanges() {
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int slot);

    /** A slot click; button 0 is the left button and 1 the right. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
    }
}
