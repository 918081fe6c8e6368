package dev.torrera.vigil.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Emits {@link VigilConfig} as commented JSONC <em>by hand</em> rather than via Gson: the
 * {@link Doc @Doc} comments live in the POJO (outside the serialized data), and they are written
 * as {@code //} lines <b>above</b> each field, with a section's type-level doc above that section.
 *
 * <p>The key set and values come from the object's public instance fields, so the emitted file still tracks
 * the POJO and existing install-specific values survive.
 *
 * <p>Note: this rewrites the file, so comments written in the file itself (rather than in the POJO's {@code @Doc}s)
 * are not preserved - that is why the documentation lives in the POJO.
 */
public final class ConfigWriter {

    /**
     * HTML escaping is off so characters such as < and = stay literal in the written file.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private ConfigWriter() {}

    public static String emit(VigilConfig cfg) {
        StringBuilder b = new StringBuilder(16 * 1024);
        b.append("""
                // ============================================================
                //  Vigil Anticheat - configuration
                // ------------------------------------------------------------
                //  Change anything live in-game, no restart:
                //      /vigil set <path> <value>
                //      e.g. /vigil set xray.ratio.sensitivity 2.5
                //  Re-read this file:      /vigil reload
                //  Point-and-click panel:  /vigil gui
                //
                //  // comments are legal here and are preserved when Vigil
                //  rewrites the file.
                // ============================================================
                """);
        emitObject(b, cfg, "");
        b.append('\n');
        return b.toString();
    }

    private static void emitObject(StringBuilder b, Object obj, String indent) {
        b.append("{\n");
        String inner = indent + "  ";
        Field[] fields = obj.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            if (Modifier.isStatic(f.getModifiers())) continue;
            // Trailing static fields are not written, so the last written key must be found by
            // looking past them to get the comma right.
            boolean last = isLastEmitted(fields, i);
            Object value = read(f, obj);
            Class<?> type = f.getType();
            Doc typeDoc = type.getAnnotation(Doc.class);
            Doc fieldDoc = f.getAnnotation(Doc.class);

            // The first field is emitted without a preceding blank line; later fields start with
            // one.
            if (i > 0) b.append('\n');
            // Threshold and Xray.Ore values are written as plain Gson JSON, so docs on their own
            // fields never appear.
            if (typeDoc != null && isConfigSection(type)) writeComment(b, inner, typeDoc.value());
            if (fieldDoc != null) writeComment(b, inner, fieldDoc.value());
            b.append(inner).append('"').append(f.getName()).append("\": ");
            if (isConfigSection(type) && value != null) {
                emitObject(b, value, inner);
            } else {
                // Gson's pretty output starts nested lines at column 0; prefixing each line with
                // the key's indent aligns them.
                b.append(indentContinuation(PRETTY.toJson(value), inner));
            }
            b.append(last ? "\n" : ",\n");
        }
        b.append(indent).append('}');
    }

    private static boolean isLastEmitted(Field[] fields, int i) {
        for (int j = i + 1; j < fields.length; j++) {
            if (!Modifier.isStatic(fields[j].getModifiers())) return false;
        }
        return true;
    }

    private static boolean isConfigSection(Class<?> type) {
        // This matches nested classes of VigilConfig by their binary name, so deeper nesting also
        // counts.
        return type.getName().startsWith("dev.torrera.vigil.config.VigilConfig$")
                && type != VigilConfig.Threshold.class
                && type != VigilConfig.Xray.Ore.class;
    }

    private static void writeComment(StringBuilder b, String indent, String[] lines) {
        // Only the start of each entry gets the marker, so an entry must hold no line break.
        for (String line : lines) b.append(indent).append("// ").append(line).append('\n');
    }

    private static String indentContinuation(String json, String indent) {
        // Newlines inside JSON strings are escaped, so every raw newline here comes from Gson's
        // formatting.
        return json.replace("\n", "\n" + indent);
    }

    private static Object read(Field f, Object obj) {
        try { return f.get(obj); } catch (IllegalAccessException e) { return null; }
    }
}
