/*
 * Asks the API for module settings once, as soon as it is constructed, and stores the members and
 * bansystem switches as booleans in the core's config. If the reply does not contain "ok", it logs
 * the reply and leaves the config unchanged.
 */
package com.raltador.minenet.bungee;

import com.raltador.minenet.BungeeCore;

public class bungeegetmodules {

        private BungeeCore pl;

        public bungeegetmodules(BungeeCore pl) {
            pl.getLogger().info("Prepairing modules Sync...");
            this.pl = pl;
            // The sync runs inside the constructor, so creating the object is enough to trigger
            // it.
            sendlist();
        }

        private void sendlist() {
            String returnval = pl.sendcmd("modules","get");
            if(returnval.contains("ok")) {
                pl.getLogger().info("Got modules! continueing");
                //decode:
                //field 1 is members, field 5 is bansystem
                String[] splitted = returnval.split("#");
                String members = splitted[1];
                String bansystem = splitted[5];
                if(members.equalsIgnoreCase("1")) {
                    pl.getLogger().info("MineNet > Member Modules ON");
                }
                // Any value other than "1", compared ignoring case, is stored as false.
                pl.getconfig().set("minenet.modules.members", members.equalsIgnoreCase("1"));
                if(bansystem.equalsIgnoreCase("1")) {
                    pl.getLogger().info("MineNet > bansystem Modules ON");
                }
                pl.getconfig().set("minenet.modules.bansystem", bansystem.equalsIgnoreCase("1"));
                // Saved once, after both values are set.
                pl.saveconfig();
                pl.getLogger().info("modules Save Completed!");
            }else {
                pl.getLogger().severe("modules Sync Failed!");
                pl.getLogger().severe("Details: " + returnval);
            }
        }
    }
