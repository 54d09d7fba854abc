// Stand-in for a Spigot server (the game server itself is not rebuilt): it loads the plug-ins in plugins/,
// enables them and reads console lines, so that the plug-in's code runs as on a server.
package standin;

import de.bluecolored.bluemap.api.BlueMapAPI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Sets up logging to the console and logs/latest.log, then start installs the host as the Bukkit
 * server, writes settings.bungeecord as false into spigot.yml when it is unset, and reads
 * online-mode from server.properties. It then loads each jar in plugins that has a plugin.yml,
 * enables the plug-ins and enables the BlueMap API. readConsole passes each stdin line to handle,
 * which runs joins, quits, ops, commands as a player and scheduler waits of N times 1200, and
 * sends any other line as a console command. Online players are keyed by lower-cased name, and the
 * ban lists are plain maps checked on join.
 */
public class SpigotHost implements Server {
    static final Logger LOG = Logger.getLogger("Server");

    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final Map<String, HostPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final ProfileBans profileBans = new ProfileBans();
    private final IpBans ipBans = new IpBans();
    private final YamlConfiguration spigotConfig = YamlConfiguration.loadConfiguration(new File("spigot.yml"));
    private boolean onlineMode = true;
    private boolean running = true;

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            LOG.info(message);
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean isOp() {
            return true;
        }
    };

    public static void main(String[] args) throws IOException {
        setUpLogging();
        SpigotHost host = new SpigotHost();
        host.start();
        host.readConsole();
    }

    /** Log lines go to the console and to logs/latest.log, as on a server. */
    static void setUpLogging() throws IOException {
        Files.createDirectories(Paths.get("logs"));
        PrintStream file = new PrintStream(new FileOutputStream("logs/latest.log"), true, StandardCharsets.UTF_8);
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            public synchronized void publish(LogRecord record) {
                StringWriter text = new StringWriter();
                text.write(String.format("[%1$tT %2$s]: %3$s%n", record.getMillis(), record.getLevel(), formatter.formatMessage(record)));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(new PrintWriter(text));
                }
                System.out.print(text);
                file.print(text);
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    void readConsole() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
            handle(line);
            System.out.println(">");
        }
        stop();
    }

    public void start() throws IOException {
        Bukkit.setServer(this);
        if (!spigotConfig.isSet("settings.bungeecord")) {
            spigotConfig.set("settings.bungeecord", false);
            spigotConfig.save(new File("spigot.yml"));
        }
        File properties = new File("server.properties");
        if (properties.exists()) {
            Properties props = new Properties();
            props.load(Files.newBufferedReader(properties.toPath()));
            onlineMode = Boolean.parseBoolean(props.getProperty("online-mode", "true"));
        }
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        // Plug-ins are loaded and enabled in file-name order, whereas Spigot orders them by the
        // depend, softdepend and loadbefore entries in plugin.yml.
        Arrays.sort(jars == null ? new File[0] : jars);
        for (File jar : jars == null ? new File[0] : jars) {
            loadPlugin(jar);
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                pluginManager.enablePlugin(plugin);
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            }
        }
        BlueMapAPI.enable();
        LOG.info("Done! For help, type \"help\"");
    }

    private void loadPlugin(File jar) {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                return;
            }
            PluginDescriptionFile description = new PluginDescriptionFile(file.getInputStream(entry));
            LOG.info("Loading " + description.getName() + " v" + description.getVersion());
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File("plugins", description.getName()));
            pluginManager.addPlugin(plugin);
            description.getCommands().forEach((name, info) -> commandMap.register(description.getName(),
                    new PluginCommand(name, info == null ? null : (String) info.get("usage"), plugin)));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Could not load " + jar, e);
        }
    }

    /** One console line; see README for the lines the host knows. */
    public void handle(String line) {
        String[] words = line.trim().split(" +", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words[2]);
                case "quit" -> quit(words[1]);
                case "op" -> {
                    ops.add(words[1].toLowerCase());
                    LOG.info("Made " + words[1] + " a server operator");
                }
                case "as" -> {
                    HostPlayer player = online.get(words[1].toLowerCase());
                    if (player == null) {
                        LOG.info(words[1] + " is not online");
                    } else {
                        dispatch(player, words[2]);
                    }
                }
                case "wait" -> scheduler.advance(Long.parseLong(words[1]) * 1200);
                case "stop" -> running = false;
                case "" -> { }
                default -> dispatch(console, line);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Cannot run '" + line + "'", e);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        try {
            if (!commandMap.dispatch(sender, commandLine)) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
        }
    }

    private void join(String name, String ip) {
        // The offline-mode UUID is used whatever onlineMode says, whereas a Spigot server in
        // online mode gives players their account UUID.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        knownNames.put(id, name);
        String reason = profileBans.containsKey(id) ? profileBans.get(id) : ipBans.get(ip);
        if (reason != null) {
            LOG.info(name + " was refused: You are banned from this server! Reason: " + reason);
            return;
        }
        HostPlayer player = new HostPlayer(name, id, ip);
        online.put(name.toLowerCase(), player);
        LOG.info(name + "[/" + ip + "] logged in");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        HostPlayer player = online.remove(name.toLowerCase());
        if (player != null) {
            LOG.info(name + " left the game");
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    /** Disables the plug-ins, as a server does on shutdown. */
    public void stop() {
        running = false;
        LOG.info("Stopping server");
        BlueMapAPI.disable();
        Arrays.stream(pluginManager.getPlugins()).forEach(pluginManager::disablePlugin);
    }

    public boolean isRunning() {
        return running;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) {
        return (T) (type == BanList.Type.IP ? ipBans : profileBans);
    }

    /**
     * Only an exact name is found here, ignoring case, whereas Bukkit's getPlayer(String) also
     * returns a player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        return online.get(name.toLowerCase());
    }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new HostProfile(id, knownNames.get(id));
    }

    public boolean getOnlineMode() {
        return onlineMode;
    }

    public int broadcastMessage(String message) {
        LOG.info("[Broadcast] " + message);
        online.values().forEach(p -> p.sendMessage(message));
        return online.size();
    }

    /**
     * Only the flag is cleared, so readConsole ends after the next console line it reads, whereas
     * Bukkit's shutdown stops the server itself.
     */
    public void shutdown() {
        running = false;
    }

    public Spigot spigot() {
        return new Spigot() {
            public YamlConfiguration getConfig() {
                return spigotConfig;
            }
        };
    }

    /** A profile, and the offline player it stands for. */
    static class HostProfile implements PlayerProfile, OfflinePlayer {
        final UUID id;
        final String name;

        HostProfile(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        public UUID getUniqueId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isOnline() {
            return Bukkit.getPlayer(id) != null;
        }

        public PlayerProfile getPlayerProfile() {
            return new HostProfile(id, name);
        }
    }

    class HostPlayer extends HostProfile implements Player {
        private final String ip;

        HostPlayer(String name, UUID id, String ip) {
            super(id, name);
            this.ip = ip;
        }

        /**
         * Messages are only logged, tagged with the player's name, and are not sent to any client.
         */
        public void sendMessage(String message) {
            LOG.info("[to " + name + "] " + message);
        }

        public boolean isOp() {
            return ops.contains(name.toLowerCase());
        }

        public InetSocketAddress getAddress() {
            try {
                // The port is always 25565, where a server reports the client's own port.
                return new InetSocketAddress(InetAddress.getByName(ip), 25565);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * No PlayerKickEvent is fired, so plug-ins cannot see or cancel the kick, unlike Spigot,
         * and only the quit event from quit follows.
         */
        public void kickPlayer(String message) {
            LOG.info(name + " was kicked: " + message);
            quit(name);
        }

        public Player.Spigot spigot() {
            return new Player.Spigot() {
                public void sendMessage(BaseComponent... components) {
                    for (BaseComponent component : components) {
                        HostPlayer.this.sendMessage(component.toPlainText() + clickUrls(component));
                    }
                }
            };
        }
    }

    private static String clickUrls(BaseComponent component) {
        StringBuilder urls = new StringBuilder();
        if (component.getClickEvent() != null) {
            urls.append(" [click: ").append(component.getClickEvent().getValue()).append("]");
        }
        if (component.getExtra() != null) {
            component.getExtra().forEach(extra -> urls.append(clickUrls(extra)));
        }
        return urls.toString();
    }

    private static <T> T checked(T target) {
        if (target == null) {
            throw new IllegalArgumentException("target cannot be null");
        }
        return target;
    }

    /** Profile bans by UUID, with their reasons. */
    static class ProfileBans extends HashMap<UUID, String> implements ProfileBanList {
        /**
         * The expiry and source are ignored, so a ban never lapses, unlike a Bukkit ban list,
         * which drops entries once they expire.
         */
        public void addBan(PlayerProfile target, String reason, Date expires, String source) {
            put(checked(target).getUniqueId(), reason);
        }

        public boolean isBanned(PlayerProfile target) {
            return containsKey(checked(target).getUniqueId());
        }

        public void pardon(PlayerProfile target) {
            remove(checked(target).getUniqueId());
        }
    }

    /** IP bans by address text, with their reasons. */
    static class IpBans extends HashMap<String, String> implements IpBanList {
        /**
         * The expiry and source are ignored here too, so IP bans never lapse.
         */
        public void addBan(InetAddress target, String reason, Date expires, String source) {
            put(checked(target).getHostAddress(), reason);
        }

        public boolean isBanned(InetAddress target) {
            return containsKey(checked(target).getHostAddress());
        }

        public void pardon(InetAddress target) {
            remove(checked(target).getHostAddress());
        }
    }
}
