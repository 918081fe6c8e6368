// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    public void add(UserBanListEntry entry) {
        entries.put(entry.user().id(), entry);
    }

    public UserBanListEntry get(NameAndId user) {
        return entries.get(user.id());
    }
}
