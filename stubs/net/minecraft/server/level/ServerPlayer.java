// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.EntityHitResult;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl connection;
    /** What the player's chat shows, oldest first. */
    public final List<Component> chat = new ArrayList<>();
    /** 0 for a non-op, else the op level (1-4). */
    public int opLevel;
    private int containerCounter;
    /** The title of the open menu. */
    public Component menuTitle;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
        new ServerGamePacketListenerImpl(this);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public PermissionSet permissions() {
        return PermissionSet.ofOpLevel(opLevel);
    }

    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    /**
     * Only adds the message to the chat list, whereas the game sends it to the player's client.
     */
    public void sendSystemMessage(Component message) {
        chat.add(message);
    }

    public void openMenu(MenuProvider provider) {
        containerMenu = provider.createMenu(++containerCounter, getInventory(), this);
        menuTitle = provider.getDisplayName();
    }

    public void closeContainer() {
        containerMenu = null;
        menuTitle = null;
    }

    /**
     * Both ranges are fixed here, whatever the game mode, while the game reads them from the
     * player's attributes.
     */
    public double blockInteractionRange() {
        return 4.5;
    }

    public double entityInteractionRange() {
        return 3.0;
    }

    /** Hitting an entity: FAIL from a listener cancels the hit. */
    public InteractionResult attack(Entity target) {
        InteractionResult result = AttackEntityCallback.EVENT.invoker()
                .interact(this, level, InteractionHand.MAIN_HAND, target, new EntityHitResult());
        return result == InteractionResult.PASS ? InteractionResult.SUCCESS : result;
    }
}
