// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Timer tasks run as the host's tick count is advanced (20 ticks a second). */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.owner == plugin);
    }

    /** Moves time on by the given ticks, running each task as it falls due. */
    public void advance(long ticks) {
        long target = currentTick + ticks;
        while (true) {
            BukkitTask next = tasks.stream().filter(t -> t.nextTick <= target)
                    .min(Comparator.comparingLong(t -> t.nextTick)).orElse(null);
            if (next == null) {
                break;
            }
            currentTick = next.nextTick;
            // A period of 0 runs once here; Bukkit treats it as every tick.
            if (next.period > 0) {
                next.nextTick += next.period;
            } else {
                tasks.remove(next);
            }
            try {
                next.task.run();
            } catch (Throwable e) {
                Logger.getLogger("Server").log(Level.WARNING, "Task of " + next.owner.getName() + " generated an exception", e);
            }
        }
        currentTick = target;
    }
}
