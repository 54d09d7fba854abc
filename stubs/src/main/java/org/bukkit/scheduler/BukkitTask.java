// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final long period;
    long nextTick;

    BukkitTask(Plugin owner, Runnable task, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }
}
