// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final UserBanList bans = new UserBanList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public UserBanList getBans() {
        return bans;
    }

    /** A login: the player joins at the given feet position, or is refused (null) while banned. */
    public ServerPlayer placeNewPlayer(GameProfile profile, ServerLevel level, double x, double y, double z) {
        // The ban is checked here, whereas the game refuses a banned player during login, before
        // this method is ever reached.
        UserBanListEntry ban = bans.get(new NameAndId(profile));
        if (ban != null) {
            System.out.println("Disconnecting " + profile.name() + ": You are banned from this server.\nReason: " + ban.reason());
            return null;
        }
        ServerPlayer player = new ServerPlayer(level, profile);
        player.snapTo(x, y, z, 0, 0);
        players.add(player);
        System.out.println(profile.name() + " joined the game");
        return player;
    }

    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.discard();
        System.out.println(player.getGameProfile().name() + " left the game");
    }
}
