package dev.torrera.vigil;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Drives the stand-in host the way players and an operator would. One server per test class (JVM). */
public final class Host {
    public final MinecraftServer server;

    public Host(Path dir) throws Exception {
        server = MinecraftServer.launch(dir);
    }

    /** Starts the stand-in server in {@code dir} in a new JVM, types {@code input} at its console, returns all it printed. */
    public static String runServer(Path dir, String input) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    public ServerPlayer join(String name, double x, double y, double z) {
        return join(name, server.overworld(), x, y, z);
    }

    public ServerPlayer join(String name, ServerLevel level, double x, double y, double z) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = server.getPlayerList().placeNewPlayer(new GameProfile(id, name), level, x, y, z);
        if (player != null) move(player, x, y, z, 0, 0);
        return player;
    }

    /** One movement packet, handled at the next tick. */
    public static void move(ServerPlayer player, double x, double y, double z, float yaw, float pitch) {
        player.connection.send(new ServerboundMovePlayerPacket(x, y, z, yaw, pitch));
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) server.tickServer();
    }

    /** Runs a console command and returns what the console printed for it. */
    public String console(String command) {
        int before = server.console.size();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
        return String.join("\n", server.console.subList(before, server.console.size()));
    }

    /** How many of the last 100 violations are {@code module/check} flags of the player. */
    public long count(String moduleCheck, String name) {
        return console("vigil violations 100").lines().filter(l -> l.startsWith("[" + moduleCheck + "] " + name + " ")).count();
    }

    /** Runs a command as the player and returns what it added to the player's chat. */
    public String chat(ServerPlayer player, String command) {
        int before = player.chat.size();
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(player), command);
        return text(player.chat.subList(before, player.chat.size()));
    }

    public static String text(List<Component> lines) {
        return lines.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    public static void fill(Level level, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                    level.setBlockAndUpdate(new BlockPos(x, y, z), block.defaultBlockState());
    }
}
