// Stand-in for the host (Minecraft server), written for Vigil's callers; not the real game.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * The dedicated server's start, run in the server directory: loads the mods, ticks 20 times a
 * second, and runs each line of standard input as a console command; {@code stop} or the end of
 * the input stops the server.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        MinecraftServer server = MinecraftServer.launch(Path.of(""));
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
                    String command = line.trim();
                    if (!command.isEmpty()) {
                        server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.execute(server::halt);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime();
        while (server.isRunning()) {
            server.tickServer();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.out.println("Stopping server");
        server.stopServer();
    }
}
