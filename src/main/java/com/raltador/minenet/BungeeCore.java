/*
 * Starts the plug-in on a BungeeCord proxy. It loads config.yml, or creates it from the bundled
 * copy, and stops early when the plug-in key or server name is unset. It then builds the member
 * and ban modules, but only those whose config flags are on. A repeating proxy task pushes the
 * member list and pulls unbans, then bans: first fifteen minutes after start, then every fifteen
 * minutes. sendcmd passes requests to the web end through the ApiCommunicator built from the
 * config, and sendbandata writes ban data on the minenet:communicator channel for a backend server
 * to apply.
 */
package com.raltador.minenet;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.raltador.minenet.bungee.PlayerManager;
import com.raltador.minenet.bungee.bansync;
import com.raltador.minenet.bungee.bungeegetmodules;
import com.raltador.minenet.utils.ApiCommunicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * The BungeeCord start: syncs members and forwards bans to the servers behind the proxy, which
 * apply them in NetCore.onPluginMessageReceived.
 */
public class BungeeCore extends Plugin {

    private Configuration config;
    private ApiCommunicator comline;
    /**
     * Null when the members module is off; the scheduled task and onDisable both test for that
     * before use.
     */
    private PlayerManager playermanager;
    /**
     * Null when the bansystem module is off, so the scheduled task then skips both ban syncs.
     */
    private bansync bs;

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            // The bundled default is copied only when no file exists, so edits to an existing
            // config.yml are kept across restarts.
            if (!file.exists()) {
                getDataFolder().mkdirs();
                try (InputStream in = getResourceAsStream("config.yml")) {
                    Files.copy(in, file.toPath());
                }
            }
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Cannot load config.yml", e);
            // Without a loaded config nothing else is started: no modules, no channel and no
            // scheduled task.
            return;
        }
        // A refused start leaves comline and both modules unset and registers neither the channel
        // nor the task.
        if (!ApiCommunicator.startupchecks(getLogger(), config.getString("minenet.pluginkey"), config.getString("minenet.servername"))) {
            return;
        }
        getLogger().info("Startup checks completed! starting modules!");
        comline = new ApiCommunicator(config.getString("minenet.apiurl"), config.getString("minenet.pluginkey"), config.getString("minenet.servername"));
        new bungeegetmodules(this);
        if (config.getBoolean("minenet.modules.members")) {
            playermanager = new PlayerManager(config, this);
            getProxy().getPluginManager().registerListener(this, playermanager);
        }
        if (config.getBoolean("minenet.modules.bansystem")) {
            bs = new bansync(this);
        }
        // Registered before the task is scheduled, so the channel is in place before any sync can
        // send ban data on it.
        getProxy().registerChannel("minenet:communicator");
        getProxy().getScheduler().schedule(this, () -> {
            if (playermanager != null) {
                playermanager.sendmemberlist();
            }
            if (bs != null) {
                // On each run, unbans are pulled before bans.
                bs.syncunbans();
                bs.syncbans();
            }
        }, 15, 15, TimeUnit.MINUTES);
        getLogger().info("MineNet Load Completed! Data updates every 15 minutes");
    }

    @Override
    public void onDisable() {
        if (playermanager != null) {
            playermanager.shutdown();
        }
    }

    public Configuration getconfig() {
        return config;
    }

    /**
     * Writes the in-memory config over the same file onEnable read; a failure is only logged, so
     * callers cannot tell it happened.
     */
    public void saveconfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(getDataFolder(), "config.yml"));
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Cannot save config.yml", e);
        }
    }

    public String sendcmd(String cmd, String data) {
        return comline.sendcmd(cmd, data);
    }

    /**
     * Hand a ban or unban to the server the player is on; the data travels through that player's
     * connection, so nothing is sent while nobody is online.
     */
    public void sendbandata(ProxiedPlayer player, String data, String command) {
        if (player == null) {
            getLogger().warning("No player online, cannot send " + command + " " + data + " to the servers");
            return;
        }
        // Three UTF strings in a fixed order (a marker, the command, then its data); the receiving
        // side must read them back in that same order.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeUTF("netcommand");
        out.writeUTF(command);
        out.writeUTF(data);
        // Goes over this player's backend connection, so only the server that player is on
        // receives it.
        player.getServer().sendData("minenet:communicator", out.toByteArray());
    }
}
