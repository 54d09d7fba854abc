// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    String getName();

    boolean isEnabled();
}
