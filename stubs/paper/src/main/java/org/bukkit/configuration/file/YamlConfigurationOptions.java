/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package org.bukkit.configuration.file;

/** How a YamlConfiguration is saved. */
public final class YamlConfigurationOptions {

    String header;
    boolean copyDefaults;

    /** Written as comment lines at the top of the file. */
    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    /** Writes the defaults' values that are not set. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
