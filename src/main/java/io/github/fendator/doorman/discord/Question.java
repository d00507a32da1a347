package io.github.fendator.doorman.discord;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * One question of the application form.
 *
 * <p>Modals have hard limits: five questions at most, 45 characters for the label, 100 for the
 * placeholder. The limits on a single question are checked here.
 */
public record Question(
        String id, String label, String placeholder, boolean paragraph, boolean required, int maxLength) {

    /**
     * One to 40 letters, digits, hyphens or underscores; this also bounds the input id built from
     * it.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,40}");

    public Question {
        Objects.requireNonNull(id, "id");
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException(
                    "Question id may only use letters, digits, - and _ (max 40): " + id);
        }
        Objects.requireNonNull(label, "label");
        if (label.isBlank() || label.length() > 45) {
            throw new IllegalArgumentException("Question label must be 1 to 45 characters: " + label);
        }
        // Null becomes empty so the listener can test isEmpty() before setting a placeholder.
        placeholder = placeholder == null ? "" : placeholder;
        if (placeholder.length() > 100) {
            throw new IllegalArgumentException("Question placeholder must be at most 100 characters: " + id);
        }
        // Out-of-range lengths are clamped, not rejected: 0 becomes 1 and 5000 becomes 1000.
        maxLength = Math.clamp(maxLength, 1, 1000);
    }
}
