/*
 * Draws random upper-case codes with SecureRandom and normalizes typed input so that it can be
 * compared with a drawn code.
 */
package io.github.fendator.doorman.core;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Draws the codes players redeem on Discord.
 */
public final class CodeGenerator {

    /** Upper-case letters and digits without the look-alikes 0/O and 1/I. */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();

    /**
     * Each character is a uniform pick among the 32 symbols, so 6 characters give 32^6, about 1.07
     * billion, possible codes.
     */
    public String next(int length) {
        StringBuilder code = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            code.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }

    /** Drops spaces and hyphens and upper-cases the rest, so a typed code matches the one shown. */
    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        // For example "ab3-k 9x" gives "AB3K9X"; Locale.ROOT keeps the default locale from
        // changing how letters are upper-cased.
        return raw.replace(" ", "").replace("-", "").toUpperCase(Locale.ROOT);
    }
}
