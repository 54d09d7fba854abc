// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Can be called again, unlike Bukkit, which throws.
     */
    public static void setServer(Server instance) {
        server = instance;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }
}
