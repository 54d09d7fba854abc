// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    PluginCommand getPluginCommand(String name);

    BukkitScheduler getScheduler();

    Messenger getMessenger();

    <T extends BanList<?>> T getBanList(BanList.Type type);

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    boolean getOnlineMode();

    int broadcastMessage(String message);

    void shutdown();

    Spigot spigot();

    class Spigot {
        public YamlConfiguration getConfig() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
