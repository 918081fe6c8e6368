package dev.torrera.vigil.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.torrera.vigil.Vigil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Owns the single live {@link VigilConfig} and reloads it from
 * {@code config/vigil.jsonc}, and flattens it to dotted fields.
 *
 * <ul>
 *   <li><b>Merged I/O</b> ({@link #load}, {@link #save}, {@link #forWorld}) parses the JSONC file into the
 *       typed {@link VigilConfig} and renders it back out via {@link ConfigWriter}. {@link #save} is the
 *       canonical writer (and is what regenerates the file); {@link #forWorld} merges a per-world override
 *       onto the base.</li>
 *   <li><b>Flatten</b> ({@link #flatten}) walks the tree reflectively to produce dotted paths to the scalar
 *       fields, which can be read and set through {@link FieldRef}.</li>
 * </ul>
 *
 * <p>The shape, names, defaults and comments all come from {@link VigilConfig}, so the config is defined once.
 * The loader strips {@code //} comments and {@code /*...* /} blocks via {@link #stripComments} and then parses
 * plain JSON into the POJO.
 */
public class ConfigManager {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Volatile so threads that do not take the lock still see the object that load swapped in;
     * load, save and forWorld are synchronized against each other.
     */
    private volatile VigilConfig config = new VigilConfig();

    /** Memoised per-world configs: the base object merged with that world's sparse overrides. */
    private final Map<String, VigilConfig> worldCache = new ConcurrentHashMap<>();

    public Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("vigil.jsonc");
    }

    /** The active configuration object. Swapped wholesale on {@link #load}, so always re-read it, don't hold it. */
    public VigilConfig get() {
        return config;
    }

    /**
     * The configuration in force for the world identified by {@code dimensionId} (e.g. {@code minecraft:overworld}): the base {@link #get()} with that
     * world's sparse {@code worlds} overrides merged on (only the fields the override names change; everything else is the global value). With no
     * override for this world it returns the base object itself. Memoised per world and cleared on {@link #load}/{@link #save}.
     */
    public synchronized VigilConfig forWorld(String dimensionId) {
        // Holding the lock, load cannot swap the base and clear the cache while a merge from the
        // old base is being cached.
        VigilConfig base = config;
        JsonObject override = base.worlds.get(dimensionId);
        // This is the live base object rather than a copy, so edits made through flatten show up
        // here at once.
        if (override == null) return base;
        // A cached entry is a separate object built from the base as it was when first requested;
        // only load and save clear the cache.
        return worldCache.computeIfAbsent(dimensionId, id -> {
            // The merge goes through a Gson tree, so the result shares no section objects with the
            // base.
            JsonObject merged = GSON.toJsonTree(base).getAsJsonObject();
            deepMerge(merged, override);
            VigilConfig out = GSON.fromJson(merged, VigilConfig.class);
            out.worlds = base.worlds; // keep sibling overrides visible, do not self-nest
            return out;
        });
    }

    /** (Re)load the file. Missing file or a parse/type error keeps the previous (or default) config - never throws. */
    public synchronized void load() {
        Path p = path();
        try {
            if (Files.exists(p)) {
                String raw = Files.readString(p);
                // Gson returns null for input holding only comments or whitespace; that case keeps
                // the previous config.
                VigilConfig loaded = GSON.fromJson(stripComments(raw), VigilConfig.class);
                if (loaded != null) this.config = loaded;
                // Reached only after a successful parse, so a malformed file is left as the
                // operator wrote it.
                save(); // write back so new/renamed fields get a default + description
            } else {
                save(); // first run - emit the default file so operators can see and edit it
            }
        } catch (Exception e) {
            Vigil.LOGGER.error("Failed to load vigil.jsonc - keeping previous/default config", e);
        }
        // Cleared even when loading failed, so per-world entries never outlive the base they were
        // merged from.
        worldCache.clear();
    }

    /**
     * Write the current config to {@code vigil.jsonc}, with the {@code //} comments generated by {@link ConfigWriter}
     * from the {@code @Doc} annotations in the POJO. It REWRITES the file, so comments written in the file itself
     * (rather than in the POJO) do not survive. An IO failure is logged, not thrown.
     */
    public synchronized void save() {
        try {
            // Creates the config directory on first run, when it may not exist yet.
            Files.createDirectories(path().getParent());
            Files.writeString(path(), ConfigWriter.emit(config));
        } catch (IOException e) {
            Vigil.LOGGER.error("Failed to save vigil.jsonc", e);
        }
        // A save can follow in-memory edits, so merged per-world copies are dropped.
        worldCache.clear();
    }

    /**
     * Every scalar value as a dotted path → live field (declaration order). Rebuilds against the current {@link #config} object, so
     * call it fresh rather than caching {@link FieldRef}s across a {@link #load}.
     */
    public Map<String, FieldRef> flatten() {
        Map<String, FieldRef> out = new LinkedHashMap<>();
        flattenInto(out, "", config);
        return out;
    }

    private void flattenInto(Map<String, FieldRef> out, String prefix, Object obj) {
        for (Field f : obj.getClass().getFields()) {
            // Static fields are skipped so constants never become settable paths.
            if (Modifier.isStatic(f.getModifiers())) continue;
            // A field sensitivity inside ratio inside xray becomes "xray.ratio.sensitivity".
            String path = prefix.isEmpty() ? f.getName() : prefix + "." + f.getName();
            Class<?> t = f.getType();
            // Only these five types are leaves; boxed types, collections and maps are neither
            // listed nor descended into.
            if (t == boolean.class || t == int.class || t == long.class || t == double.class || t == String.class) {
                out.put(path, new FieldRef(obj, f));
            } else if (t.getName().startsWith("dev.torrera.vigil")) {
                try {
                    Object child = f.get(obj);
                    if (child != null) flattenInto(out, path, child);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    /** A live scalar field, readable and settable by dotted path via {@link #flatten}. */
    public record FieldRef(Object owner, Field field) {

        public String getString() {
            // A null String field reads as "null".
            try { return String.valueOf(field.get(owner)); } catch (IllegalAccessException e) { return "?"; }
        }

        /** @return null on success, otherwise an in-game error message */
        public String set(String value) {
            try {
                Class<?> t = field.getType();
                if (t == boolean.class) {
                    // The check ignores case, so "TRUE" is accepted.
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                        return "expected true/false";
                    field.set(owner, Boolean.parseBoolean(value));
                } else if (t == int.class) {
                    // Integer.parseInt rejects "1.5" and surrounding spaces, both of which are
                    // reported as "not a valid number".
                    field.set(owner, Integer.parseInt(value));
                } else if (t == long.class) {
                    field.set(owner, Long.parseLong(value));
                } else if (t == double.class) {
                    // Double.parseDouble also accepts "NaN" and "Infinity".
                    field.set(owner, Double.parseDouble(value));
                } else {
                    field.set(owner, value);
                }
                return null;
            } catch (NumberFormatException e) {
                return "not a valid number: " + value;
            } catch (IllegalAccessException e) {
                return "cannot modify " + field.getName();
            }
        }
    }

    /**
     * Remove JSON line comments and block comments from an otherwise-strict-JSON document so
     * Gson can parse the result. Comment markers inside string literals are left untouched.
     */
    public static String stripComments(String in) {
        StringBuilder out = new StringBuilder(in.length());
        boolean inString = false, escape = false, lineComment = false, blockComment = false;
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            // '\0' stands in past the last character, so the lookahead never indexes outside the
            // input.
            char next = i + 1 < in.length() ? in.charAt(i + 1) : '\0';
            if (lineComment) {
                // The newline that ends a line comment is kept, so later lines keep their line
                // numbers in parse errors unless a multi-line block comment precedes them.
                if (c == '\n') { lineComment = false; out.append(c); }
                continue;
            }
            if (blockComment) {
                // An unterminated block comment drops the rest of the input.
                if (c == '*' && next == '/') { blockComment = false; i++; }
                continue;
            }
            if (inString) {
                out.append(c);
                // For "a\\" the escaped backslash does not escape the closing quote, so the string
                // ends there.
                if (escape) escape = false;
                else if (c == '\\') escape = true;
                else if (c == '"') inString = false;
                continue;
            }
            if (c == '"') { inString = true; out.append(c); continue; }
            if (c == '/' && next == '/') { lineComment = true; i++; continue; }
            if (c == '/' && next == '*') { blockComment = true; i++; continue; }
            out.append(c);
        }
        return out.toString();
    }

    /** Recursively layer {@code override}'s entries onto {@code base} (objects merge field-by-field, scalars replace). */
    private static void deepMerge(JsonObject base, JsonObject override) {
        for (Map.Entry<String, JsonElement> e : override.entrySet()) {
            // Only object-into-object merges key by key; base {"a":{"x":1,"y":2}} with
            // {"a":{"x":5}} gives {"a":{"x":5,"y":2}}, while arrays and scalars replace the whole
            // value.
            if (e.getValue().isJsonObject() && base.has(e.getKey()) && base.get(e.getKey()).isJsonObject()) {
                deepMerge(base.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
            } else {
                base.add(e.getKey(), e.getValue());
            }
        }
    }
}
