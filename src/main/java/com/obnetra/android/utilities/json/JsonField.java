/*
 * Kept at runtime so that JsonUtils can read name() and required() from a field through
 * reflection.
 */
package com.obnetra.android.utilities.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field that JsonUtils reads and writes under the JSON key name().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonField {
    /**
     * No default, so every use must name its JSON key.
     */
    String name();

    /**
     * A required field missing from the JSON makes parsing throw.
     */
    boolean required() default false;
}
