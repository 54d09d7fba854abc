// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Incoming plug-in channels and their listeners. */
public class Messenger {
    private final List<Object[]> incoming = new ArrayList<>();

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        // Channel names go unchecked here; Bukkit validates them.
        incoming.add(new Object[] {plugin, channel, listener});
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration[0] == plugin);
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Object[] registration : new ArrayList<>(incoming)) {
            if (registration[1].equals(channel)) {
                ((PluginMessageListener) registration[2]).onPluginMessageReceived(channel, source, message);
            }
        }
    }
}
