// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/**
 * The server: an overworld and a nether, the players, the commands, and the tick. The thread that
 * launched it is its server thread; work from other threads waits in a queue for the next tick.
 */
public class MinecraftServer {
    private final Path serverDirectory;
    private final ServerLevel overworld;
    private final ServerLevel nether;
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final long[] tickTimes = new long[100];
    private int tickCount;
    private volatile boolean running = true;
    /** The console's output, oldest first, without formatting codes. */
    public final List<String> console = new ArrayList<>();

    private MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory.toAbsolutePath();
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
        this.nether = new ServerLevel(this, Level.NETHER);
    }

    /** Loads the mods (see FabricLoader), registers their commands and starts the server in {@code directory}. */
    public static MinecraftServer launch(Path directory) throws Exception {
        FabricLoader.launch(directory);
        MinecraftServer server = new MinecraftServer(directory);
        CommandRegistrationCallback.EVENT.invoker().register(server.commands.getDispatcher(),
                new CommandBuildContext(), Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    /** One tick: queued work (packets, console lines, leaving players), entity movement, then END_SERVER_TICK. */
    public void tickServer() {
        long start = System.nanoTime();
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }

    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The mean time that the last 100 ticks took to run. */
    public long getAverageTickTimeNanos() {
        long sum = 0;
        for (long time : tickTimes) sum += time;
        return sum / tickTimes.length;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld, nether);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel nether() {
        return nether;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, PermissionSet.ofOpLevel(4), "Server");
    }

    /** A player's own command source, at the player's op level. */
    public CommandSourceStack createCommandSourceStack(ServerPlayer player) {
        return new CommandSourceStack(this, player, player.permissions(), player.getGameProfile().name());
    }

    public void sendSystemMessage(Component message) {
        String text = message.getString().replaceAll("\u00a7.", "");
        console.add(text);
        System.out.println(text);
    }
}
