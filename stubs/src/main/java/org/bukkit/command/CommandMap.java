// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Commands by label; a label already taken keeps its first command, the prefixed label always works. */
public class CommandMap {
    private final Map<String, Command> known = new HashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String label = command.getName().toLowerCase(Locale.ROOT);
        known.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + label, command);
        return known.putIfAbsent(label, command) == null;
    }

    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        Command command = getCommand(parts[0].startsWith("/") ? parts[0].substring(1) : parts[0]);
        if (command == null) {
            return false;
        }
        // Exceptions pass through unwrapped; Bukkit wraps them in CommandException.
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
