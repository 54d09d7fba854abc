/*
 * Fetches ban and unban lists from the API through the core's sendcmd and sends each entry to the
 * backend servers with sendbandata. The command names it uses, "unbanuser" and "banuser", are the
 * ones the backend message handler checks for. The first connected player, or null if none is
 * online, is passed to sendbandata with each entry.
 */
package com.raltador.minenet.bungee;

import com.google.common.collect.Iterables;
import com.raltador.minenet.BungeeCore;

public class bansync {

    private BungeeCore pl;

    public bansync(BungeeCore pl) {
        pl.getLogger().info("Bansystem enabled!");
        this.pl = pl;
    }

    /**
     * The reply branches are tested with substring checks in order, so any reply that contains
     * "ok" takes the first branch.
     */
    public void syncunbans() {
        String returnval = pl.sendcmd("getunbans", "get");
        if(returnval.contains("ok")) {
            pl.getLogger().info("Received new unbans");
            //split:
            String[] splitted = returnval.split("#");
            int i = 0;
            while(i < splitted.length) {
                String name = splitted[i];
                if(!name.equalsIgnoreCase("ok")) {
                    pl.sendbandata(Iterables.getFirst(pl.getProxy().getPlayers(), null), name, "unbanuser");
                }
                i++;
            }
        } else if (returnval.contains("nan")) {
            pl.getLogger().info("No new unbans found for this run");
        } else if (returnval.contains("disabled")) {
            pl.getLogger().info("The ban system is not enabled on the web end!");
        } else{
            pl.getLogger().severe("Mine-Net ban sync failure! " + returnval);
        }
    }

    public void syncbans() {
        String returnval = pl.sendcmd("getbans", "get");
        // Needs the reply to start with "ok!"; the text after the first '!' is split on '/' into
        // entries, each passed unchanged as banuser data.
        if (returnval.startsWith("ok!")) {
            //split:
            String[] splitted = returnval.split("!");
            // For example, "ok!a#1#x#r#s/b#2#y#r#s" gives two entries, which are logged as 2 bans.
            String[] data = splitted[1].split("/");
            pl.getLogger().info("Currently there are " + data.length +" Bans in database");
            int i = 0;
            while(i < data.length) {
                if(data[i] != null) {
                    String entry = data[i];
                    pl.sendbandata(Iterables.getFirst(pl.getProxy().getPlayers(), null), entry, "banuser");
                }
                i++;
            }
        } else if (returnval.contains("nan")) {
            pl.getLogger().info("No new bans found for this run");
        } else if (returnval.contains("disabled")) {
            pl.getLogger().info("The ban system is not enabled on the web end!");
        } else {
            pl.getLogger().severe("Mine-Net ban sync failure! " + returnval);
        }
    }
}
