package io.github.fendator.doorman.core;

import java.time.Duration;
import java.util.Objects;

/**
 * Tunable rules for the gate.
 *
 * @param codeLength           length of issued codes (4-12)
 * @param codeValidity         how long an issued code stays usable
 * @param maxAccountsPerDiscord cap on members one Discord account may claim (0 = unlimited)
 */
public record AccessSettings(int codeLength, Duration codeValidity, int maxAccountsPerDiscord) {

    /**
     * Rejects out-of-range values at construction, so any instance is valid and updateSettings can
     * swap it in without checking again.
     */
    public AccessSettings {
        if (codeLength < 4 || codeLength > 12) {
            throw new IllegalArgumentException("code length must be between 4 and 12, was " + codeLength);
        }
        Objects.requireNonNull(codeValidity, "codeValidity");
        if (codeValidity.isNegative() || codeValidity.isZero()) {
            throw new IllegalArgumentException("code validity must be positive");
        }
        if (maxAccountsPerDiscord < 0) {
            throw new IllegalArgumentException("max accounts per Discord user must be 0 or more");
        }
    }

    /**
     * Six-character codes, valid for 30 minutes, and at most one member per Discord account.
     */
    public static AccessSettings defaults() {
        return new AccessSettings(6, Duration.ofMinutes(30), 1);
    }
}
