/*
 * Tracks player names as Bukkit join and quit events arrive, and reports them to a remote service
 * through ApiCommunicator. One list holds who is online now. The other holds every name ever seen:
 * it is seeded from the plugin config key "playerdb" at construction and written back by shutdown,
 * so it survives restarts only when shutdown runs. sendmemberlist turns both lists into '#'-joined
 * strings and posts each one, unless bungee is true.
 */
package com.raltador.minenet.modules;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerManager implements Listener{

    private NetCore pl;
    private ApiCommunicator comline;
    /**
     * Names of players online right now; the contains checks in playerjoin keep it free of
     * duplicates.
     */
    public List<String> currentplayers;
    public List<String> sincestart;

    public PlayerManager(NetCore pl, ApiCommunicator comline) {
        this.pl = pl;
        this.comline = comline;
        currentplayers = new ArrayList<String>();
        sincestart = new ArrayList<String>();
        // Without the key the empty list stays, so a first run starts with no history.
        if (this.pl.getConfig().isSet("playerdb")) {
            sincestart = this.pl.getConfig().getStringList("playerdb");
        }
    }

    /**
     * Names added since startup reach the config only through this call.
     */
    public void shutdown(){
        this.pl.getConfig().set("playerdb", sincestart);
        this.pl.saveConfig();
    }
    @EventHandler
    public void playerjoin(PlayerJoinEvent e){
        if (!currentplayers.contains(e.getPlayer().getName())){
            currentplayers.add(e.getPlayer().getName());
        }
        if (!sincestart.contains(e.getPlayer().getName())){
            sincestart.add(e.getPlayer().getName());
        }
    }

    @EventHandler
    public void playerleave(PlayerQuitEvent e){
        if (currentplayers.contains(e.getPlayer().getName())){
            currentplayers.remove(e.getPlayer().getName());
        }
    }
    /**
     * Each flag is cleared once the service answers "disabled" for that list. Later calls on this
     * instance then skip that post for as long as the object lives.
     */
    private boolean cansendcurrent = true;
    private boolean cansendtotal = true;
    public boolean bungee = false;

    public void sendmemberlist(){
        if (!bungee) {
            String currentnames = "";
            String allnames = "";
            // Every name gets a trailing '#', so ["Alex","Sam"] becomes "Alex#Sam#", and an empty
            // list sends an empty string.
            for (String name : currentplayers) {
                currentnames = currentnames + name + "#";
            }
            for (String name : sincestart) {
                allnames = allnames + name + "#";
            }
            if (cansendcurrent) {
                String returnval = comline.sendcmd("currentmembers", currentnames);
                pl.Debug().log("MemberSync Data received: " + returnval, "Members", "Mine-Net");
                if (returnval.equalsIgnoreCase("ok")) {
                    pl.log.info("Online memberlist Sync Completed (OK!)");
                } else if (returnval.equalsIgnoreCase("disabled")) {
                    cansendcurrent = false;
                    pl.log.warning("Warning > Current online member widget is disabled on the webadmin no data is posted");
                } else {
                    pl.log.severe("Online memberlist Sync Failed!");
                    pl.log.severe("Details: " + returnval);
                }
            }
            if (cansendtotal) {
                String returnval = comline.sendcmd("allmembers", allnames);
                pl.Debug().log("AllMemberSync Data received: " + returnval, "Members", "Mine-Net");
                if (returnval.equalsIgnoreCase("ok")) {
                    pl.log.info("All time memberlist Sync Completed (OK!)");
                } else if (returnval.equalsIgnoreCase("disabled")) {
                    cansendtotal = false;
                    pl.log.warning("Warning > All time member widget is disabled on the webadmin no data is posted");
                } else {
                    pl.log.severe("All time memberlist Sync Failed!");
                    pl.log.severe("Details: " + returnval);
                }
            }
        }
    }
}
