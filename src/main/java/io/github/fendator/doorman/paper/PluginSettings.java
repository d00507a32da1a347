/*
 * Turns the plugin's config.yml into immutable settings records, filling in a default for every
 * absent key and clamping a few numbers to safe minimums. load reads the access, Discord and
 * storage sections and builds the nested AccessSettings, DiscordSettings and Storage values before
 * assembling the top-level record. The helpers idString and questions read the entries that need
 * more than a typed getter: Discord IDs and the list of application questions. The Discord token
 * can come from the environment instead of the file.
 */
package io.github.fendator.doorman.paper;

import io.github.fendator.doorman.core.AccessSettings;
import io.github.fendator.doorman.discord.DiscordSettings;
import io.github.fendator.doorman.discord.Question;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * config.yml as a typed record.
 */
record PluginSettings(String language, AccessSettings access, boolean allowOperators, boolean respectVanillaWhitelist,
        boolean syncVanillaWhitelist, boolean allowOnError, boolean discordEnabled, String inviteLink,
        DiscordSettings discord, Storage storage) {

    /**
     * Connection settings for the database backend; the mysql block is read even when type selects
     * another backend.
     */
    record Storage(String type, String tablePrefix, String host, int port, String database, String username,
            String password, int poolSize) {
        boolean mysql() {
            // type was already stripped and lower-cased in load, so a configured " MariaDB " also
            // counts as MySQL here.
            return type.equals("mysql") || type.equals("mariadb");
        }
    }

    static PluginSettings load(FileConfiguration c) {
        String language = c.getString("language", "en").strip().toLowerCase(Locale.ROOT);

        AccessSettings access = new AccessSettings(
                c.getInt("access.code-length", 6),
                Duration.ofMinutes(Math.max(1, c.getInt("access.code-valid-minutes", 30))),
                Math.max(0, c.getInt("access.max-accounts-per-discord", 1)));

        // The Discord token never has to sit in plain text: the environment fills the gap.
        String token = c.getString("discord.token", "");
        String envToken = System.getenv("DOORMAN_DISCORD_TOKEN");
        // The file value wins whenever it is non-blank; the environment variable is used only if
        // the key is empty, blank or missing.
        if ((token == null || token.isBlank()) && envToken != null) {
            token = envToken;
        }

        DiscordSettings discord = new DiscordSettings(
                token,
                idString(c, "discord.guild-id"),
                idString(c, "discord.review-channel-id"),
                new HashSet<>(c.getStringList("discord.reviewer-role-ids")),
                idString(c, "discord.member-role-id"),
                c.getBoolean("discord.remove-on-leave", true),
                c.getBoolean("discord.dm-applicant", true),
                questions(c),
                c.getString("discord.server-address", ""));

        Storage storage = new Storage(
                c.getString("storage.type", "sqlite").strip().toLowerCase(Locale.ROOT),
                c.getString("storage.table-prefix", "doorman_"),
                c.getString("storage.mysql.host", "localhost"),
                c.getInt("storage.mysql.port", 3306),
                c.getString("storage.mysql.database", "minecraft"),
                c.getString("storage.mysql.username", "root"),
                c.getString("storage.mysql.password", ""),
                Math.max(1, c.getInt("storage.mysql.pool-size", 4)));

        return new PluginSettings(
                language,
                access,
                c.getBoolean("access.allow-operators", true),
                c.getBoolean("access.respect-vanilla-whitelist", true),
                c.getBoolean("access.sync-vanilla-whitelist", true),
                c.getBoolean("access.allow-on-error", false),
                c.getBoolean("discord.enabled", true),
                c.getString("discord.invite-link", ""),
                discord,
                storage);
    }

    /** IDs in the YAML (quoted or not) become strings. */
    private static String idString(FileConfiguration c, String path) {
        // Reads the raw object, whether the YAML value is a number or a quoted string, and takes
        // its text; a missing key gives an empty string.
        Object raw = c.get(path);
        return raw == null ? "" : raw.toString().strip();
    }

    private static List<Question> questions(FileConfiguration c) {
        List<Question> out = new ArrayList<>();
        // Each list entry is a map with the keys id, label, placeholder, style, required and
        // max-length; the order of entries is kept in the result.
        for (Map<?, ?> raw : c.getMapList("discord.questions")) {
            String id = String.valueOf(raw.get("id"));
            String label = String.valueOf(raw.get("label"));
            Object placeholder = raw.get("placeholder");
            // Only the style "paragraph" (any case) selects the long form; any other or missing
            // style gives a short field.
            boolean paragraph = "paragraph".equalsIgnoreCase(String.valueOf(raw.get("style")));
            // A missing required key means required; a present one counts only if its text parses
            // as true, so "yes" counts as not required.
            Object required = raw.get("required");
            // Only a YAML number is taken as the limit: a quoted "500" is a string and falls back
            // to 1000 for paragraphs or 100 otherwise.
            Object maxLength = raw.get("max-length");
            out.add(new Question(
                    id,
                    label,
                    placeholder == null ? "" : placeholder.toString(),
                    paragraph,
                    required == null || Boolean.parseBoolean(required.toString()),
                    maxLength instanceof Number n ? n.intValue() : (paragraph ? 1000 : 100)));
        }
        return out;
    }
}
