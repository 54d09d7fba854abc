/*
 * Fetches two color values and a link flag for the map integration from the remote service, and
 * stores them under minenet.bluemap in the plugin config. The request runs inside the constructor,
 * so creating an instance performs the network call and the config save.
 */
package com.raltador.minenet.modules;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;

public class getandinjectbluemap {

    private NetCore pl;
    private ApiCommunicator comline;

    public getandinjectbluemap(NetCore pl, ApiCommunicator comline) {
        pl.log.info("Prepairing bluemap data sync...");
        this.pl = pl;
        this.comline = comline;
        getdata();
    }
    private void getdata(){
        String returnval = comline.sendcmd("bluemapdata", "get");
        this.pl.Debug().log("Bluemap receive data: "+returnval, "BM Injector", "Mine-Net");
        if (returnval.contains("ok")){
            this.pl.log.info("Got bluemap data! continueing");
            String[] splitted = returnval.split("@");
            // The reply must split on '@' into exactly four parts, as in "ok@c1@c2@1". split drops
            // trailing empty parts, so "ok@c1@c2@" gives three and is rejected.
            if (splitted.length == 4) {
                String color1 = splitted[1];
                String color2 = splitted[2];
                String uselink = splitted[3];
                this.pl.getConfig().set("minenet.bluemap.c1", color1);
                this.pl.getConfig().set("minenet.bluemap.c2", color2);
                this.pl.getConfig().set("minenet.bluemap.uselink", uselink);
                this.pl.saveConfig();
                this.pl.log.info("bluemap data Save Completed!");
            } else {
                this.pl.log.info("bluemap data Save failed : " + returnval);
            }
        }else if (returnval.equalsIgnoreCase("disabled")){
            this.pl.log.warning("Warning > Bluemap Module is disabled on the website enable it to use this function!");
        }else{
            this.pl.log.severe("bluemap data Sync Failed!");
            this.pl.log.severe("Details: " + returnval);
        }
    }
}
