// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit;

import java.util.UUID;

import org.bukkit.profile.PlayerProfile;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    PlayerProfile getPlayerProfile();
}
