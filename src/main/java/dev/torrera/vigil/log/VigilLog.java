/*
 * Turns violation reports into console lines and queued entries, and has a background worker write
 * them out. Call start once the server exists, so the worker runs and the log directory points
 * under the server folder. Any thread may then call violation, which does console logging and JSON
 * building on the caller and only enqueues. The worker is the one reader of the queue. stop clears
 * the running flag, and the worker keeps draining until the queue is empty.
 */
package dev.torrera.vigil.log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.torrera.vigil.Vigil;
import dev.torrera.vigil.config.VigilConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

/**
 * Async log sink. Server threads only enqueue; a daemon worker drains the queue to a daily log
 * file, optional JSON-lines sink and optional webhook. No file I/O ever touches a game thread.
 * Webhook failures are logged and swallowed - logging must never break the tick loop.
 */
public class VigilLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Gson GSON = new Gson();

    /**
     * json is null when JSON lines were off at enqueue time, so the worker checks both the current
     * setting and this field.
     */
    private record Entry(LocalDateTime time, String line, boolean actioned, JsonObject json) {}

    /**
     * Bounded at 4096 entries. When the queue is full, offer returns false and that entry is
     * dropped rather than stalling the caller.
     */
    private final LinkedBlockingQueue<Entry> queue = new LinkedBlockingQueue<>(4096);
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * These fields are volatile because start and stop write them on the server thread while the
     * worker reads them.
     */
    private volatile Thread worker;
    private volatile Path logDir = Path.of("logs", "vigil");
    private volatile boolean running;

    public void start(MinecraftServer server) {
        // Replaces the default relative path. Entries appended before start would land under the
        // process working directory instead.
        logDir = server.getServerDirectory().resolve("logs").resolve("vigil");
        running = true;
        worker = new Thread(this::run, "vigil-log");
        worker.setDaemon(true);
        worker.start();
    }

    public Path logDir() {
        return logDir;
    }

    /**
     * Interrupting wakes the worker out of poll, and the loop condition still lets it drain what
     * is queued. join waits at most 3 seconds and then returns even if the worker is still
     * writing; as a daemon it will not hold the JVM open.
     */
    public void stop() {
        running = false;
        Thread w = worker;
        if (w != null) {
            w.interrupt();
            try {
                w.join(3000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which catching InterruptedException
                // cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Enqueue one violation. Called from any thread; never blocks on the queue. */
    public void violation(String line, boolean actioned, String player, String module, String check,
                          double vlAdded, double vlTotal, String detail, BlockPos pos, String dimension) {
        // Config is read on every call, so toggling console or JSON output takes effect on the
        // next violation.
        VigilConfig.Logging cfg = Vigil.CONFIG.get().logging;
        if (cfg.console) {
            if (actioned) {
                Vigil.LOGGER.warn(line);
            } else {
                Vigil.LOGGER.info(line);
            }
        }

        JsonObject json = null;
        if (cfg.jsonLines) {
            json = new JsonObject();
            // This timestamp is taken separately from the Entry time and can differ from it by a
            // few microseconds.
            json.addProperty("time", LocalDateTime.now().toString());
            json.addProperty("player", player);
            json.addProperty("module", module);
            json.addProperty("check", check);
            json.addProperty("vlAdded", vlAdded);
            json.addProperty("vlTotal", vlTotal);
            json.addProperty("detail", detail);
            json.addProperty("dimension", dimension);
            json.addProperty("actioned", actioned);
            if (pos != null) {
                json.addProperty("x", pos.getX());
                json.addProperty("y", pos.getY());
                json.addProperty("z", pos.getZ());
            }
        }

        queue.offer(new Entry(LocalDateTime.now(), line, actioned, json));
    }

    /** Free-form line with placeholder fields. */
    public void violation(String line, boolean actioned) {
        // Uses "-" and zero VL for the structured fields and repeats the line as detail, so JSON
        // records keep a fixed shape.
        violation(line, actioned, "-", "-", "-", 0, 0, line, null, "-");
    }

    public int queueDepth() {
        return queue.size();
    }

    private void run() {
        // Exits only when running is false and the queue is empty, so entries queued before stop
        // are still written.
        while (running || !queue.isEmpty()) {
            Entry e;
            try {
                // The 500 ms timeout makes the loop recheck running even when nothing arrives.
                e = queue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ie) {
                // An interrupt from stop just returns to the loop condition, which decides whether
                // to keep draining.
                continue;
            }
            if (e == null) {
                continue;
            }
            // Settings are read at write time, not enqueue time, so a config change also affects
            // entries already waiting.
            VigilConfig.Logging cfg = Vigil.CONFIG.get().logging;
            if (cfg.file) {
                writeFile(e);
            }
            if (cfg.jsonLines && e.json() != null) {
                writeJson(e);
            }
            // The webhook gets only actioned entries unless webhookLevel is "all", compared
            // case-insensitively.
            if (cfg.webhookEnabled && !cfg.webhookUrl.isBlank()
                    && (e.actioned() || "all".equalsIgnoreCase(cfg.webhookLevel))) {
                postWebhook(cfg.webhookUrl, e);
            }
        }
    }

    private void writeFile(Entry e) {
        // The file name uses the date at write time, not the entry's time, so an entry queued just
        // before midnight goes into the next day's file.
        append("violations-" + LocalDate.now() + ".log",
                "[" + e.time().format(TIME) + "] " + e.line() + System.lineSeparator());
    }

    private void writeJson(Entry e) {
        append("violations-" + LocalDate.now() + ".jsonl",
                GSON.toJson(e.json()) + System.lineSeparator());
    }

    private void append(String fileName, String content) {
        try {
            // Creating the directory on every write recreates it if it was removed while running.
            Files.createDirectories(logDir);
            Files.writeString(logDir.resolve(fileName), content,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            Vigil.LOGGER.error("Vigil log write failed", ex);
        }
    }

    private void postWebhook(String url, Entry e) {
        try {
            // Actioned lines are wrapped in ** markers. Map.of gives a single-key object such as
            // {"content":"**line**"}.
            String payload = GSON.toJson(Map.of("content", (e.actioned() ? "**" : "") + e.line()
                    + (e.actioned() ? "**" : "")));
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();
            // The send is not awaited and the body is discarded, so this catch sees only
            // request-building errors such as a malformed URL, not HTTP failures.
            http.sendAsync(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception ex) {
            Vigil.LOGGER.error("Vigil webhook post failed", ex);
        }
    }
}
