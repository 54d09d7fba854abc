/*
 * Keeps player names on a BungeeCord proxy in two lists: currentplayers follows logins and
 * disconnects, while sincestart only grows for as long as the instance lives. shutdown writes
 * sincestart into the passed config under playerdb and saves it to config.yml in the plugin's data
 * folder. sendmemberlist joins each list into a '#'-terminated string and posts it through the
 * core's sendcmd. A "disabled" reply stops further posts of that list for the rest of the
 * instance's life.
 */
package com.raltador.minenet.bungee;

import com.raltador.minenet.BungeeCore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class PlayerManager implements Listener {

    /**
     * Names currently on the proxy; each name appears at most once.
     */
    public List<String> currentplayers;
    /**
     * Every name seen since this instance was created, with no duplicates; names are never
     * removed.
     */
    public List<String> sincestart;
    private BungeeCore core;
    private Configuration config;

    public PlayerManager(Configuration config, BungeeCore core) {
        currentplayers = new ArrayList<>();
        sincestart = new ArrayList<>();
        this.config = config;
        this.core = core;
    }

    /**
     * Replaces any earlier playerdb value with only the names seen since start, then writes the
     * whole config to disk.
     */
    public void shutdown() {
        //add all players seen since start to the config:
        config.set("playerdb", sincestart);
        //save:
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(core.getDataFolder(), "config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @EventHandler
    public void playerdisconnect(PlayerDisconnectEvent e) {
        if(currentplayers.contains(e.getPlayer().getName())) {
            currentplayers.remove(e.getPlayer().getName());
        }
    }

    @EventHandler
    public void playerconnect(PostLoginEvent e) {
        // Both lists are checked for the name first, so a name logging in again is not added
        // twice.
        if(!currentplayers.contains(e.getPlayer().getName())) {
            currentplayers.add(e.getPlayer().getName());
        }
        if(!sincestart.contains(e.getPlayer().getName())) {
            sincestart.add(e.getPlayer().getName());
        }
    }

    /**
     * Start true and turn false after a "disabled" reply; nothing in this class sets them back.
     */
    private boolean cansendcurrent = true;
    private boolean cansendtotal = true;

    public void sendmemberlist() {
        // For example, currentplayers ["A","B"] gives "A#B#", and an empty list sends "".
        String currentnames = "";
        String allnames = "";
        for (String name: currentplayers) {
            currentnames = currentnames + name + "#";
        }
        for (String name: sincestart) {
            allnames = allnames + name + "#";
        }
        if(cansendcurrent) {
            String returnval;
            returnval = core.sendcmd("currentmembers",currentnames);
            // Any reply other than ok or disabled is logged as a failure, and the list is tried
            // again on the next call.
            if(returnval.equalsIgnoreCase("ok")) {
                core.getLogger().info("Online memberlist Sync Completed (OK!)");
            }else if (returnval.equalsIgnoreCase("disabled")) {
                cansendcurrent = false;
                core.getLogger().warning("Warning > Current online member widget is disabled on the webadmin no data is posted");
            }else {
                core.getLogger().severe("Online memberlist Sync Failed!");
                core.getLogger().severe("Details: " + returnval);
            }
        }
        if(cansendtotal) {
            String returnval = core.sendcmd("allmembers",allnames);
            if(returnval.equalsIgnoreCase("ok")) {
                core.getLogger().info("All time memberlist Sync Completed (OK!)");
            }else if(returnval.equalsIgnoreCase("disabled")) {
                cansendtotal = false;
                core.getLogger().warning("Warning > All time member widget is disabled on the webadmin no data is posted");
            }else {
                core.getLogger().severe("All time memberlist Sync Failed!");
                core.getLogger().severe("Details: " + returnval);
            }
        }
    }
}
