/*
 * Fetches the website and Discord values, plus an optional map value, from the remote service and
 * saves them under minenet.socials in the plugin config. The request runs from the constructor.
 */
package com.raltador.minenet.modules;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;

public class getsocials {

    private NetCore pl;
    private ApiCommunicator comline;

    public getsocials(NetCore pl, ApiCommunicator comline){
        pl.log.info("Prepairing Social Sync...");
        this.pl = pl;
        this.comline = comline;
        sendlist();
    }

    private void sendlist(){
        String returnval = comline.sendcmd("socials", "get");
        this.pl.Debug().log("Social  Data received: "+returnval, "Core", "Mine-Net");
        String[] splitted = returnval.split("#");
        // At least three '#' parts are needed, so "ok#url#discord" passes and fills splitted[1]
        // and splitted[2].
        if (returnval.contains("ok") && splitted.length >= 3){
            this.pl.log.info("Got socials! continueing");
            // Only exactly four parts store the map value. Three parts, or five and more, update
            // url and discord and leave any stored map value untouched.
            if (splitted.length == 4 ) {
                String weburl = splitted[1];
                String discord = splitted[2];
                String map = splitted[3];
                this.pl.getConfig().set("minenet.socials.url", weburl);
                this.pl.getConfig().set("minenet.socials.discord", discord);
                this.pl.getConfig().set("minenet.socials.map", map);
                this.pl.saveConfig();
                this.pl.log.info("Social Save Completed!");
            }else{
                String weburl = splitted[1];
                String discord = splitted[2];
                this.pl.getConfig().set("minenet.socials.url", weburl);
                this.pl.getConfig().set("minenet.socials.discord", discord);
                this.pl.saveConfig();
                this.pl.log.info("Social Save Completed!");
            }
        }else{
            this.pl.log.severe("Social Sync Failed!");
            this.pl.log.severe("Details: " + returnval);
        }
    }
}
