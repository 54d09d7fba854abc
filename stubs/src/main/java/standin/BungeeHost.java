// Stand-in for a BungeeCord proxy (the proxy itself is not rebuilt): a ProxyServer that loads the plug-ins
// from <proxy folder>/plugins through bungeecord-api's own PluginManager, with one backend, a SpigotHost
// in the same process whose working folder is this one. Members the plug-in does not call are not supported.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeHost extends ProxyServer {
    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File folder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final SpigotHost backend = new SpigotHost();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Collection<String> channels = new HashSet<>();
    private final Scheduler scheduler = new Scheduler();

    BungeeHost(File folder) {
        this.folder = folder;
    }

    /** Runs in the backend's server folder; the proxy's own folder is the argument (default "proxy"). */
    public static void main(String[] args) throws IOException {
        SpigotHost.setUpLogging();
        BungeeHost host = new BungeeHost(new File(args.length > 0 ? args[0] : "proxy"));
        ProxyServer.setInstance(host);
        host.pluginManager.detectPlugins(host.getPluginsFolder());
        host.pluginManager.loadPlugins();
        host.pluginManager.enablePlugins();
        host.backend.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.backend.isRunning() && (line = in.readLine()) != null) {
            host.handle(line);
            System.out.println(">");
        }
        host.stop();
    }

    private void handle(String line) {
        String[] words = line.trim().split(" +", 2);
        try {
            switch (words[0]) {
                case "join" -> {
                    String name = words[1].split(" ")[0];
                    players.put(name.toLowerCase(), player(name));
                    logger.info(name + " has connected to the proxy");
                    pluginManager.callEvent(new PostLoginEvent(players.get(name.toLowerCase())));
                    backend.handle(line);
                }
                case "quit" -> {
                    ProxiedPlayer player = players.remove(words[1].toLowerCase());
                    logger.info(words[1] + " has disconnected");
                    pluginManager.callEvent(new PlayerDisconnectEvent(player));
                    backend.handle(line);
                }
                case "wait" -> {
                    // Scheduled tasks run only here, in this thread, when a wait line moves host
                    // time on by whole minutes; BungeeCord runs them on its own threads in real
                    // time.
                    scheduler.advance(TimeUnit.MINUTES.toMillis(Long.parseLong(words[1])));
                    backend.handle(line);
                }
                case "server" -> backend.handle(words[1]);
                case "stop" -> backend.handle(line);
                case "" -> { }
                default -> logger.info("Command not found");
            }
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Cannot run '" + line + "'", e);
        }
    }

    /** A player on the proxy; data sent through its server connection reaches the backend's channel listeners. */
    private ProxiedPlayer player(String name) {
        ClassLoader loader = getClass().getClassLoader();
        // sendData hands the bytes at once to the in-process backend's channel listeners, as if
        // the backend player had sent them, rather than writing a plugin message to a backend
        // connection; every other Server method throws.
        Server server = (Server) Proxy.newProxyInstance(loader, new Class<?>[] {Server.class}, (proxy, method, args) -> {
            if (method.getName().equals("sendData")) {
                backend.getMessenger().dispatchIncomingMessage(backend.getPlayer(name), (String) args[0], (byte[]) args[1]);
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        });
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Only the name, UUID and server connection are answered; messaging, kicking and
        // permission calls, which a real player connection supports, throw here.
        return (ProxiedPlayer) Proxy.newProxyInstance(loader, new Class<?>[] {ProxiedPlayer.class}, (proxy, method, args) -> switch (method.getName()) {
            case "getName", "toString" -> name;
            case "getUniqueId" -> id;
            case "getServer" -> server;
            case "hashCode" -> name.hashCode();
            case "equals" -> proxy == args[0];
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    /**
     * BungeeCord's stop runs on a shutdown thread and also disconnects each player; here each
     * plug-in's onDisable runs in this thread, its tasks are dropped, and the backend stops after.
     */
    public void stop() {
        logger.info("Closing listeners");
        for (Plugin plugin : pluginManager.getPlugins()) {
            logger.info("Disabling plugin " + plugin.getDescription().getName());
            plugin.onDisable();
            scheduler.tasks.removeIf(task -> task.owner == plugin);
        }
        backend.stop();
    }

    /** Tasks run as host time advances. */
    private static class Scheduler implements TaskScheduler {
        final List<Task> tasks = new ArrayList<>();
        long now;

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task scheduled = new Task(tasks.size() + 1, owner, task, now + unit.toMillis(delay), unit.toMillis(period));
            tasks.add(scheduled);
            return scheduled;
        }

        void advance(long millis) {
            long target = now + millis;
            // Due tasks run in order of due time, a repeating task as often as it falls due: one
            // scheduled at time 0 with a one-minute delay and period is due at 60000 ms, so wait 3
            // (target 180000) runs it three times.
            for (Task next; (next = tasks.stream().filter(t -> t.due <= target).min((a, b) -> Long.compare(a.due, b.due)).orElse(null)) != null; ) {
                now = next.due;
                if (next.period > 0) {
                    next.due += next.period;
                } else {
                    tasks.remove(next);
                }
                try {
                    next.task.run();
                } catch (RuntimeException e) {
                    Logger.getLogger("BungeeCord").log(Level.WARNING, "Task " + next.id + " encountered an exception", e);
                }
            }
            now = target;
        }

        public void cancel(int id) {
            tasks.removeIf(t -> t.id == id);
        }

        public void cancel(ScheduledTask task) {
            tasks.remove(task);
        }

        public int cancel(Plugin plugin) {
            throw new UnsupportedOperationException();
        }

        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            throw new UnsupportedOperationException();
        }

        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        public Unsafe unsafe() {
            throw new UnsupportedOperationException();
        }

        class Task implements ScheduledTask {
            final int id;
            final Plugin owner;
            final Runnable task;
            final long period;
            long due;

            Task(int id, Plugin owner, Runnable task, long due, long period) {
                this.id = id;
                this.owner = owner;
                this.task = task;
                this.due = due;
                this.period = period;
            }

            public int getId() {
                return id;
            }

            public Plugin getOwner() {
                return owner;
            }

            public Runnable getTask() {
                return task;
            }

            public void cancel() {
                tasks.remove(this);
            }
        }
    }

    public String getName() {
        return "BungeeCord stand-in";
    }

    public String getVersion() {
        // A fixed string, where BungeeCord reports the version of its running build.
        return "1.20-R0.2";
    }

    public Logger getLogger() {
        return logger;
    }

    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public TaskScheduler getScheduler() {
        return scheduler;
    }

    public void registerChannel(String channel) {
        channels.add(channel);
    }

    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    public Collection<String> getChannels() {
        return channels;
    }

    public int getOnlineCount() {
        return players.size();
    }

    public String getTranslation(String name, Object... args) {
        throw new UnsupportedOperationException();
    }

    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    /**
     * The reason is ignored, where BungeeCord shows it to the players it disconnects.
     */
    public void stop(String reason) {
        stop();
    }

    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    public CommandSender getConsole() {
        throw new UnsupportedOperationException();
    }

    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    public Collection<String> getDisabledCommands() {
        throw new UnsupportedOperationException();
    }

    public ProxyConfig getConfig() {
        throw new UnsupportedOperationException();
    }

    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    public Title createTitle() {
        throw new UnsupportedOperationException();
    }
}
