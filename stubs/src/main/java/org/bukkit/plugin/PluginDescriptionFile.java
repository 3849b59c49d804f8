// Stand-in for the Bukkit API (stubs/, not the real one): only the members that ChatToggle and the stand-in server call.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String version;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        version = pluginVersion;
    }

    public String getVersion() {
        return version;
    }
}
