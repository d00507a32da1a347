/*
 * Supplies the plugin's chat and message texts from a per-language YAML file in the data folder,
 * with the copy bundled in the jar as defaults for any missing key. load first copies each bundled
 * language file that is not yet on disk, then reads the chosen language or English if that file is
 * absent. raw returns a text as stored, while component turns it into an Adventure component with
 * placeholder values escaped first.
 */
package io.github.fendator.doorman.paper;

import io.github.fendator.doorman.core.Texts;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Texts from lang/[language].yml, falling back to built-in English. MiniMessage for chat. */
final class YamlTexts implements Texts {

    /** Built-in languages – copied to lang/ when missing. */
    static final String[] BUNDLED = {"en", "de"};

    private final YamlConfiguration yaml;

    private YamlTexts(YamlConfiguration yaml) {
        this.yaml = yaml;
    }

    static YamlTexts load(JavaPlugin plugin, String language) {
        for (String lang : BUNDLED) {
            // Files already on disk are not overwritten, so edits made by the server owner survive
            // restarts.
            if (!new File(plugin.getDataFolder(), "lang/" + lang + ".yml").exists()) {
                plugin.saveResource("lang/" + lang + ".yml", false);
            }
        }
        File file = new File(plugin.getDataFolder(), "lang/" + language + ".yml");
        if (!file.exists()) {
            plugin.getLogger().warning("Language file lang/" + language + ".yml not found, using English.");
            file = new File(plugin.getDataFolder(), "lang/en.yml");
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);

        // If the requested file exists, defaults come from the jar's copy of the same language;
        // otherwise from English, matching the file that was loaded. A language with no copy in
        // the jar gets no defaults.
        String fallback = new File(plugin.getDataFolder(), "lang/" + language + ".yml").exists()
                ? language : "en"; // Defaults from the jar represent the fallback language.
        try (InputStream in = plugin.getResource("lang/" + fallback + ".yml")) {
            // A missing resource yields null rather than an error, so the configuration then has
            // no defaults.
            if (in != null) {
                yaml.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not read built-in texts", e);
        }
        return new YamlTexts(yaml);
    }

    @Override
    public String raw(String key) {
        return yaml.getString(key);
    }

    /** Deserialized as MiniMessage. Placeholder values are escaped, so a player name cannot inject MiniMessage tags into the text. */
    Component component(String key, Map<String, String> placeholders) {
        Map<String, String> escaped = new HashMap<>();
        // A null value becomes an empty string before escaping; the escaped map is handed to get
        // and its result parsed as MiniMessage.
        placeholders.forEach((k, v) -> escaped.put(k, MiniMessage.miniMessage().escapeTags(v == null ? "" : v)));
        return MiniMessage.miniMessage().deserialize(get(key, escaped));
    }

    Component component(String key) {
        return component(key, Map.of());
    }
}
