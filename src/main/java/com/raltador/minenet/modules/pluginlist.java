/*
 * Collects the name of every plugin loaded on the server and sends the list to the website in one
 * "pluginlist" call through ApiCommunicator. It then logs the reply. The constructor runs the
 * whole sync itself, so creating the object performs the upload.
 */
package com.raltador.minenet.modules;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class pluginlist {
    private NetCore pl;
    private ApiCommunicator comline;

    public pluginlist(NetCore pl, ApiCommunicator comline) {
        pl.log.info("Prepairing plugin list sync...");
        this.pl = pl;
        this.comline = comline;
        sendlist();
    }

    /**
     * Fetch the Plugin list of this instance and send it to the Mine-net website.
     */
    private void sendlist() {
        // fetch List and save the names.
        String plugins = "";
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            PluginDescriptionFile pdf = plugin.getDescription();
            // Each name is followed by "#", so plugins A and B give "A#B#", with a trailing
            // separator; an empty plugin array sends an empty string.
            plugins += (pdf.getName() + "#");
        }

        String returnval = comline.sendcmd("pluginlist", plugins);
        this.pl.Debug().log("Plugin Sync Data received: " + returnval, "PluginList", "Mine-Net");
        // Only "ok" and "disabled" are recognised, ignoring case; any other reply is logged as a
        // failure together with the raw text.
        if (returnval.equalsIgnoreCase("ok")) {
            this.pl.log.info("Pluginlist Sync Completed (OK!)");
        } else if (returnval.equalsIgnoreCase("disabled")) {
            this.pl.log.warning("Warning > PluginList Module is disabled on the website enable it to use this function!");
        } else {
            this.pl.log.severe("Pluginlist Sync Failed!");
            this.pl.log.severe("Details: " + returnval);
        }
    }
}
