/*
 * Asks the remote service which modules are switched on, and records each answer in the plugin
 * config under minenet.modules. The request runs from the constructor. getandinjectdynmap reads
 * the dynmap key written here to decide whether to edit its page.
 */
package com.raltador.minenet.modules;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;

public class getmoduledata {

    private NetCore pl;
    private ApiCommunicator comline;

    public getmoduledata(NetCore pl, ApiCommunicator comline){
        pl.log.info("Prepairing modules Sync...");
        this.pl = pl;
        this.comline = comline;
        sendlist();
    }

    private void sendlist(){
        String returnval = comline.sendcmd("modules", "get");
        this.pl.Debug().log("Module Data received: "+returnval, "Core", "Mine-Net");
        // contains matches "ok" anywhere in the reply, not only at the start.
        if (returnval.contains("ok")){
            this.pl.log.info("Got modules! continueing");
            // The reply is read as "ok#members#bluemap#dynmap#pluginlist#bansystem", for example
            // "ok#1#0#1#1#0". Fewer than six parts makes the array reads below throw
            // ArrayIndexOutOfBoundsException out of the constructor.
            String[] splitted = returnval.split("#");
                String members =  splitted[1];
                String bluemap = splitted[2];
                String dynmap =  splitted[3];
                String pluginlist = splitted[4];
                String bansystem = splitted[5];
                // "1" switches a module on, any other value switches it off.
                if (members.equalsIgnoreCase("1")){
                    this.pl.log.info("MineNet > Member Modules ON");
                }
                this.pl.getConfig().set("minenet.modules.members", members.equalsIgnoreCase("1"));
                if (bluemap.equalsIgnoreCase("1")){
                    this.pl.log.info("MineNet > Bluemap Modules ON");
                }
                this.pl.getConfig().set("minenet.modules.bluemaphook", bluemap.equalsIgnoreCase("1"));
                if (dynmap.equalsIgnoreCase("1")){
                    this.pl.log.info("MineNet > Dynmap Modules ON");
                }
                // NetCore only asks whether the dynmap key is set, so a switched-off dynmap removes it.
                this.pl.getConfig().set("minenet.modules.dynmap", dynmap.equalsIgnoreCase("1") ? true : null);
                if (pluginlist.equalsIgnoreCase("1")){
                    this.pl.log.info("MineNet > PluginList Modules ON");
                }
                this.pl.getConfig().set("minenet.modules.pluginlist", pluginlist.equalsIgnoreCase("1"));
                if (bansystem.equalsIgnoreCase("1")){
                    this.pl.log.info("MineNet > bansystem Modules ON");
                }
                this.pl.getConfig().set("minenet.modules.bansystem", bansystem.equalsIgnoreCase("1"));
                // All five keys are written before this single save, so the file gets them
                // together.
                this.pl.saveConfig();
                this.pl.log.info("modules Save Completed!");

        }else{
            this.pl.log.severe("modules Sync Failed!");
            this.pl.log.severe("Details: " + returnval);
        }
    }
}
