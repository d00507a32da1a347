/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /** An empty configuration when the file is missing or broken; the error is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Replaces the contents with the YAML text; throws on invalid YAML. */
    @SuppressWarnings("unchecked")
    public void loadFromString(String text) {
        // Invalid YAML or a top level that is not a map throws an unchecked exception here; Bukkit
        // throws the checked InvalidConfigurationException.
        Object loaded = new Yaml().load(text);
        if (loaded != null && !(loaded instanceof Map)) {
            throw new IllegalArgumentException("the top level is not a map of keys");
        }
        // Keys stay as SnakeYAML read them, so a key read as a number is not found by its text
        // path; Bukkit turns keys into strings.
        root = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
    }

    @Override
    public String saveToString() {
        if (options.copyDefaults) {
            copyDefaultsInto();
        }
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder out = new StringBuilder();
        if (options.header != null) {
            options.header.lines().forEach(line -> out.append("# ").append(line).append('\n'));
        }
        return out.append(new Yaml(dump).dump(root)).toString();
    }
}
