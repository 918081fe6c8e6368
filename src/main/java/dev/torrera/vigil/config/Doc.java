package dev.torrera.vigil.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Operator-facing description of a config field or config section class. {@link ConfigWriter} emits these
 * as {@code //} comments ABOVE the key in the file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Doc {
    /** The description as lines. Array form lets a doc comment span multiple {@code //} lines. */
    String[] value();
}
