// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }

    public List<ServerPlayer> players() {
        return getServer().getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }
}
