/*
 * Looks up texts through the single abstract method raw and builds the filled-in versions on top
 * of it, so an implementation only has to supply the lookup.
 */
package io.github.fendator.doorman.core;

import java.util.Map;

/**
 * User-facing texts by key, with {@code {name}} placeholders.
 */
public interface Texts {

    /** The text stored under the key, or {@code null} when the key is nowhere. */
    String raw(String key);

    /**
     * The text with each {@code {name}} replaced by its value; the key itself when there is no
     * text.
     */
    default String get(String key, Map<String, String> placeholders) {
        String text = raw(key);
        if (text == null) {
            return key;
        }
        // Every occurrence of each placeholder is replaced literally; for example "Hi {name}" with
        // name=Alex gives "Hi Alex", and a placeholder with no entry stays as written.
        for (Map.Entry<String, String> p : placeholders.entrySet()) {
            text = text.replace("{" + p.getKey() + "}", p.getValue());
        }
        return text;
    }

    default String get(String key) {
        return get(key, Map.of());
    }
}
