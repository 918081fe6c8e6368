// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

/** Who runs a command: a player (feedback to their chat) or the server console. */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final PermissionSet permissions;
    private final String textName;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, PermissionSet permissions, String textName) {
        this.server = server;
        this.player = player;
        this.permissions = permissions;
        this.textName = textName;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public String getTextName() {
        return textName;
    }

    /**
     * The broadcastToAdmins flag is ignored in this stub, unlike the real server, which also
     * relays the message to online operators when the flag is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        deliver(message.get());
    }

    public void sendFailure(Component message) {
        deliver(message);
    }

    private void deliver(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.sendSystemMessage(message);
        }
    }
}
