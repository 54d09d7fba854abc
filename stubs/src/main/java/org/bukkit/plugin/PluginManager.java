// Stand-in for the Bukkit/Spigot API (not served by Maven Central): called members only, written for the stand-in hosts.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Holds the loaded plug-ins, enables and disables them and calls their event handlers. */
public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            Logger.getLogger("Server").info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(true);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            Logger.getLogger("Server").info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(false);
            // Bukkit also unregisters the plug-in's channels and services here.
            handlers.removeIf(h -> h[0] == plugin);
            Bukkit.getServer().getScheduler().cancelTasks(plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            // Bukkit skips, with an error, a handler whose parameter is not an Event; any
            // one-parameter method is kept here.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {plugin, listener, method});
            }
        }
    }

    /**
     * Handlers run in registration order, without Bukkit's priorities or ignoreCancelled.
     */
    public void callEvent(Event event) {
        for (Object[] handler : new ArrayList<>(handlers)) {
            Method method = (Method) handler[2];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[1], event);
                } catch (Exception e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + ((Plugin) handler[0]).getName(), e.getCause());
                }
            }
        }
    }
}
