// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    /** Permissions not declared anywhere default to operators, as on a server. */
    default boolean hasPermission(String permission) {
        return isOp();
    }
}
