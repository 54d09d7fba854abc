/*
 * Serves as the plugin's entry point on a Bukkit server. onEnable saves the default config and
 * runs startup checks with the configured plugin key and server name, and disables the plugin if
 * they fail. Otherwise it builds one ApiCommunicator that is passed to every module and command,
 * loads each module whose config flag is on, registers the commands, and listens on the plugin
 * message channel when the server's own proxy setting is on. A repeating task pushes member lists
 * and syncs bans with the API only when that proxy setting is off. When it is on, ban and unban
 * orders arrive as plugin messages, which are written to the server ban lists and to the
 * bansystem's name, uuid and ip store.
 */
package com.raltador.minenet;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteStreams;
import com.raltador.minenet.commands.Discordcommand;
import com.raltador.minenet.commands.bancommand;
import com.raltador.minenet.commands.managecommand;
import com.raltador.minenet.commands.mapcommand;
import com.raltador.minenet.commands.mineID;
import com.raltador.minenet.commands.unbancommand;
import com.raltador.minenet.commands.websitecommand;
import com.raltador.minenet.modules.PlayerManager;
import com.raltador.minenet.modules.bansystem;
import com.raltador.minenet.modules.getandinjectbluemap;
import com.raltador.minenet.modules.getandinjectdynmap;
import com.raltador.minenet.modules.getmoduledata;
import com.raltador.minenet.modules.getsocials;
import com.raltador.minenet.modules.pluginlist;
import com.raltador.minenet.utils.ApiCommunicator;
import com.raltador.security.MCGDebug;
import com.raltador.security.MCGErrorManager;
import com.raltador.security.MCGErrorReporter;

import de.bluecolored.bluemap.api.BlueMapAPI;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.profile.PlayerProfile;

public class NetCore extends JavaPlugin implements PluginMessageListener {

    /**
     * Public, so other classes of the plugin can log under the same logger name.
     */
    public Logger log = Logger.getLogger("MineNet");
    /**
     * Holds the result of the startup checks; false makes onEnable disable the plugin and skip all
     * module setup.
     */
    private boolean canstart = true;
    /**
     * Created only after the startup checks pass, so it stays null when the plugin disables
     * itself.
     */
    private ApiCommunicator comline;
    /**
     * Passed to the error manager on enable and not read anywhere else in this class.
     */
    private int spigotid = 112270;
    /**
     * Assigned in onEnable before the startup checks, so Debug() returns null only before enable
     * has run.
     */
    private MCGDebug debug;
    /**
     * Null unless the bansystem module flag was true at enable; the message handler and getbs both
     * read it.
     */
    private bansystem bs;
    /**
     * Null unless the members flag was true at enable; onDisable and the proxy setup check for
     * null before using it.
     */
    private PlayerManager playermanager;

    /**
     * Reads bungeecord from the settings section of the server's own spigot config, not from this
     * plugin's config.
     */
    private boolean checkIfBungee() {
        return getServer().spigot()
                .getConfig()
                .getConfigurationSection("settings")
                .getBoolean("bungeecord");
    }

    public MCGDebug Debug() { return debug; }

    /**
     * The default config is saved before any getConfig read, and the error manager and debug
     * helper come before the checks so that later failures can be reported and logged.
     */
    public void onEnable() {
        try {
            log.info("MCG Mine-Net Initializing...");
            saveDefaultConfig();
            new MCGErrorManager(this, "Mine-Net", spigotid);
            debug = new MCGDebug(this);
            canstart = ApiCommunicator.startupchecks(log, getConfig().getString("minenet.pluginkey"), getConfig().getString("minenet.servername"));
            if(!canstart) {
                // Disabling from inside onEnable skips the whole else branch, so no modules,
                // commands, channel or timer are set up.
                Bukkit.getPluginManager().disablePlugin(this);
            }else {
                // Start the plugin.
                log.info("Startup checks completed! starting modules!");
                //Load API!
                log.info("Starting Comlink...");
                comline = new ApiCommunicator(this);
                log.info("Comlink up!");
                //setup the pre-setup module:
                log.info("Comlink > getting module settings");
                // The instances here are not kept, so only what their constructors do during
                // enable takes effect.
                new getmoduledata(this, comline);
                log.info("Comlink > getting social linkage");
                new getsocials(this, comline);
                log.info("Comlink > getting social linkage > Completed");
                //if enabled start:
                if (getConfig().getBoolean("minenet.modules.pluginlist")) {
                    log.info("Comlink > updating pluginslist");
                    new pluginlist(this, comline);
                    log.info("Comlink > updating pluginslist > Completed");
                }
                //Modules:
                //Bluemap
                if (getConfig().getBoolean("minenet.modules.bluemaphook")) {
                    log.info("Comlink > getting bluemapdata");
                    new getandinjectbluemap(this, comline);
                    log.info("Comlink > getting bluemapdata > completed");
                    // The callback is handed to BlueMap and runs whenever its API becomes enabled,
                    // which can be after this method returns.
                    BlueMapAPI.onEnable(api -> {
                        log.info("MineNet > The Bluemap API is loading...");
                        // The style path ends with the configured server name, so each server gets
                        // its own stylesheet.
                        api.getWebApp().registerStyle("https://mine-net.eu/css/" + getConfig().getString("minenet.servername"));
                        // The script is registered only when uselink is the string "1", compared
                        // ignoring case.
                        if (getConfig().getString("minenet.bluemap.uselink").equalsIgnoreCase("1")) {
                            api.getWebApp().registerScript("https://mine-net.eu/js/" + getConfig().getString("minenet.servername"));
                        }
                        log.info("MineNet > Bluemap injection Completed");
                    });

                    // Only logs a warning; no state of this class is changed.
                    BlueMapAPI.onDisable(api -> {
                        log.warning("MineNet > Bluemap api replorts reload or shutdown. clearing cache...");
                    });
                }
                log.info("MineNet > checking commands");
                //Commands:
                log.info("MineNet > management command registered");
                getCommand("manage").setExecutor(new managecommand(this, comline));
                log.info("MineNet > Mine-ID Command ready");
                getCommand("mineid").setExecutor(new mineID(this, comline));

                if (getConfig().getBoolean("minenet.socialtheme.commands.discord")) {
                    log.info("MineNet > Discord command registered");
                    getCommand("discord").setExecutor(new Discordcommand(this));
                }
                if (getConfig().getBoolean("minenet.socialtheme.commands.website")) {
                    log.info("MineNet > Website command registered");
                    getCommand("website").setExecutor(new websitecommand(this));
                }
                if (getConfig().getBoolean("minenet.socialtheme.commands.map")) {
                    log.info("MineNet > Map command registered");
                    getCommand("map").setExecutor(new mapcommand(this));
                }

                //Dynmap
                if (getConfig().isSet("minenet.modules.dynmap")) {
                    log.info("MineNet > Loading Dynmap module");
                    new getandinjectdynmap(this, comline);
                }

                if (getConfig().getBoolean("minenet.modules.members")) {
                    log.info("MineNet > Loading Member module");
                    playermanager = new PlayerManager(this, comline);
                    // The member module is both kept in a field for the timer and registered as an
                    // event listener.
                    Bukkit.getPluginManager().registerEvents(playermanager, this);
                    log.info("MineNet > Member module loaded!");
                }

                if (getConfig().getBoolean("minenet.modules.bansystem")) {
                    log.info("MineNet > Loading Bansystems");
                    bs = new bansystem(this, comline);
                    Bukkit.getPluginManager().registerEvents(bs, this);
                    log.info("MineNet > Bansystem awaiting first sync after restart...");
                    log.info("MineNet > Bansystem > Registering commands...");
                    // The ban commands are registered only with the bansystem module, so they are
                    // absent when it is off.
                    getCommand("ban").setExecutor(new bancommand(this));
                    getCommand("unban").setExecutor(new unbancommand(this));
                    log.info("MineNet > Bansystem > Commands ready!");
                }
                // Runs after the member module is built so the proxy flag can also be pushed into
                // it; without that module only the local flag is set.
                if (checkIfBungee()) {
                    getServer().getMessenger().registerIncomingPluginChannel(this, "minenet:communicator", this);
                    log.info("MineNet > Detected bungeecord Listening to Channels");
                    bungee = true;
                    if (playermanager != null) {
                        playermanager.bungee = true;
                    }
                }
                //Start heartbeat:
                log.info("MineNet > Starting HeartBeat");
                // Started last, after every module it may call has been created.
                communicatorClock();
                log.info("MineNet > MineNet Load Completed! Data updates every 15 minutes");
            }
        }catch (Exception e) {
            // An exception here stops the remaining setup but does not disable the plugin;
            // whatever was registered before it stays active.
            new MCGErrorReporter("Error Catched", e, this);
        }
    }

    /**
     * Returns null when the bansystem module was off at enable.
     */
    public bansystem getbs() {
        return this.bs;
    }

    private void communicatorClock() {
        // Runs on the main server thread; both the first delay and the period are 18000 ticks, so
        // nothing syncs right after enable.
        getServer().getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                try {
                    //15 minutes = 18000
                    debug.log("Tick!", "MineNetCommunicator", "Mine-Net");
                    // With the proxy setting on, this server sends nothing itself; ban data
                    // reaches it as plugin messages instead.
                    if (!bungee) {
                        // The flags are read again on each tick, but the modules exist only if
                        // their flag was on at enable.
                        if (getConfig().getBoolean("minenet.modules.members")) {
                            playermanager.sendmemberlist();
                        }
                        if (getConfig().getBoolean("minenet.modules.bansystem")) {
                                // Unbans are synced before bans on every tick.
                                bs.syncunbans();
                                bs.syncbans();
                        }
                    }
                } catch (Exception ex) {
                    new MCGErrorReporter("Error Catched", ex, NetCore.this);
                }
            }
        }, 18000L, 18000L);
    }

    /**
     * The member module gets its shutdown call only when it was created; unregistering removes
     * every incoming channel this plugin holds.
     */
    public void onDisable() {
        try {
            if (playermanager != null) {
                playermanager.shutdown();
            }
            getServer().getMessenger().unregisterIncomingPluginChannel(this);
        } catch (Exception e) {
            new MCGErrorReporter("Error Catched", e, this);
        }
    }

        /**
         * Set in onEnable and read by the timer on each tick; it stays false unless the server's
         * proxy setting was on.
         */
        private boolean bungee = false;

    /**
     * A payload holds UTF strings in order: a subchannel, then for "netcommand" a command and its
     * data; other subchannels are read and ignored.
     */
    public void onPluginMessageReceived(String channel, Player player, byte[] bytes) {
        try{
            // Channel and command names are all compared ignoring case.
            if(!channel.equalsIgnoreCase("minenet:communicator")) {
                return;
            }
            // A payload shorter than the strings it should contain throws while reading, and that
            // is reported through the outer catch.
            ByteArrayDataInput in = ByteStreams.newDataInput(bytes);
            String subChannel = in.readUTF();
            if (subChannel.equalsIgnoreCase("netcommand")) {
                String command = in.readUTF();
                String data = in.readUTF();
                debug.log(subChannel + " " + command + " " + data, "BungeeListener", "Mine-Net"); //Debug
                //process:
                if(command.equalsIgnoreCase("member")) {
                    // member messages are ignored here
                } else if (command.equalsIgnoreCase("unbanuser")) {
                    // Unban lookup: the name maps to a uuid under PlayerDB.<name>, and that uuid
                    // maps to an ip under PlayerDBIP.<uuid>; a name not stored there changes
                    // nothing.
                    ProfileBanList profilebans = getServer().getBanList(BanList.Type.PROFILE);
                    IpBanList ipbans = getServer().getBanList(BanList.Type.IP);
                    //data is the player name

                    if(bs.bansys.isSet("PlayerDB." + data)) {
                        // UUID.fromString throws on a malformed stored value, which ends up in the
                        // outer catch.
                        OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(bs.bansys.getString("PlayerDB." + data)));
                        if(p != null){
                            // The profile ban and the ip ban are lifted separately; a failed ip
                            // lookup still leaves the profile ban lifted.
                            profilebans.pardon(p.getPlayerProfile());
                            try {
                                ipbans.pardon(InetAddress.getByName(bs.bansys.getString("PlayerDBIP." + bs.bansys.getString("PlayerDB." + data))));
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                        }
                        log.info("Player with the name: " + data + " is now unbanned");
                    }
                } else if(command.equalsIgnoreCase("banuser")) {
                    //representing the user:
                    //playername#uuid#ip#reason#source
                    String[] fields = data.split("#");
                    InetAddress ip = null;
                    ProfileBanList profilebans = getServer().getBanList(BanList.Type.PROFILE);
                    IpBanList ipbans = getServer().getBanList(BanList.Type.IP);
                    //Get the player info.
                    Player p = Bukkit.getPlayer(UUID.fromString(fields[1]));
                    PlayerProfile pp = null;
                    if(p == null){
                        OfflinePlayer po = Bukkit.getOfflinePlayer(UUID.fromString(fields[1]));
                            pp = po.getPlayerProfile();
                    } else {
                        pp = p.getPlayerProfile();
                        p.kickPlayer(fields[3]);
                    }

                    if(pp != null) {
                        try {
                            // ip stays null if the address cannot be resolved.
                            ip = InetAddress.getByName(fields[2]);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }
                        // The isBanned checks stop duplicate entries when the same ban arrives
                        // again on a later sync; each ban has a null expiry and takes its source
                        // from fields[4].
                        if(!profilebans.isBanned(pp)){
                            profilebans.addBan(pp, fields[3], (Date) null, fields[4]);
                            log.info("Player with the uuid: " + fields[1] + " is now banned by the Mine-Net system Reason: " + fields[3]);
                        }
                        if(!ipbans.isBanned(ip)){
                            ipbans.addBan(ip, fields[3], (Date) null, fields[4]);
                            log.info("Player with the ip: " + fields[2] + " is now banned by the Mine-Net system Reason: " + fields[3]);
                        }
                        //remember name -> uuid and uuid -> ip if not stored yet
                        if(!bs.bansys.isSet("PlayerDB." + fields[0])) {
                            bs.bansys.set("PlayerDB." + fields[0], fields[1]);
                        }
                        if(!bs.bansys.isSet("PlayerDBIP." + fields[1])) {
                            bs.bansys.set("PlayerDBIP." + fields[1], fields[2]);
                        }
                        // The store is saved after every banuser message, whether or not anything
                        // new was added.
                        bs.savefile();
                    }
                }
            }
        } catch (Exception e) {
            new MCGErrorReporter("Error Catched", e, this);
        }
    }
}
