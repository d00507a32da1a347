/* Stand-in for the Paper API, which no registry here serves: only the members Doorman and bStats call. */
package io.papermc.paper.plugin.configuration;

/** A plug-in's name and version. */
public interface PluginMeta {

    String getName();

    String getVersion();
}
