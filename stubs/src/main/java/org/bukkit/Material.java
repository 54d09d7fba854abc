// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit;

public enum Material {
    PLAYER_HEAD
}
