/*
 * Keeps the server's profile and IP ban lists in step with a remote ban service. The file
 * bansystem.yml in the plugin data folder maps each player name to a UUID under PlayerDB, and each
 * UUID to a last-known host address under PlayerDBIP; onjoin fills it and syncbans adds entries
 * from the remote side. sendban and sendunban push a local action to the service and apply it
 * locally only after a reply containing "ok", while syncbans and syncunbans pull remote changes
 * and apply them here. Lookups by name go through this file, so a name missing from PlayerDB is
 * reported as not found.
 */
package com.raltador.minenet.modules;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.ban.IpBanList;
import org.bukkit.ban.ProfileBanList;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.profile.PlayerProfile;

public class bansystem implements Listener{

    private NetCore pl;
    private ApiCommunicator comline;
    /**
     * Backing store for the name-to-UUID and UUID-to-address maps; changes reach disk only through
     * savefile.
     */
    public FileConfiguration bansys;

    public bansystem(NetCore pl, ApiCommunicator comline){
        pl.log.info("Prepairing ban Sync...");
        this.pl = pl;
        this.comline = comline;
        File file = new File(this.pl.getDataFolder()+"/bansystem.yml");
        if (!file.exists()) {
            bansys = new YamlConfiguration();
        }else{
            bansys = YamlConfiguration.loadConfiguration( file );
        }
        // Saving straight away creates the file on first run, so it exists even before any player
        // joins.
        savefile();

    }

    /**
     * A failed write is only printed, and callers carry on with the in-memory data.
     */
    public void savefile(){
        File file = new File(this.pl.getDataFolder()+"/bansystem.yml");
        try {
            bansys.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @EventHandler
    public void onjoin(PlayerJoinEvent e){
        this.pl.Debug().log("Registering Player onjoin "+e.getPlayer().getUniqueId().toString(), "BanSystem", "Mine-Net");
        // A later join under the same name overwrites the stored UUID, and each join replaces the
        // stored address with the current one.
        this.bansys.set("PlayerDB."+e.getPlayer().getName(), e.getPlayer().getUniqueId().toString());
        this.bansys.set("PlayerDBIP."+e.getPlayer().getUniqueId().toString(), e.getPlayer().getAddress().getHostString());
        // The file is rewritten on every join, so the mapping is on disk before any sync runs.
        savefile();
    }

    public void syncunbans(){
        String returnval = comline.sendcmd("getunbans", "get");
        this.pl.Debug().log("Receiving Unbansync data: "+returnval, "BanSystem", "Mine-Net");
        // The reply is read as '#'-separated names: "ok#Alex#Sam#" splits into "ok", "Alex" and
        // "Sam".
        if (returnval.contains("ok")){
            this.pl.log.info("Received new unbans");
            InetAddress ip = null;
            String[] splitted = returnval.split("#");
            ProfileBanList profilebans = pl.getServer().getBanList(BanList.Type.PROFILE);
            IpBanList ipbans = pl.getServer().getBanList(BanList.Type.IP);
            // split drops the trailing empty field after the last '#'. Entries equal to "ok" are
            // skipped.
            for (int i=0; i<splitted.length;i++){
                String name = splitted[i];
                if (!name.equalsIgnoreCase("ok")) {
                    // A name absent from PlayerDB cannot be turned into a UUID, so it is only
                    // logged.
                    if (this.bansys.isSet("PlayerDB." + name)) {
                        OfflinePlayer p = Bukkit.getOfflinePlayer(UUID.fromString(this.bansys.getString("PlayerDB." + name)));
                        if (p != null){
                            PlayerProfile pp = p.getPlayerProfile();
                            try {
                                // The IP key is the UUID string stored under the name, matching
                                // the keys written by onjoin and syncbans.
                                ip = InetAddress.getByName(this.bansys.getString("PlayerDBIP." + this.bansys.getString("PlayerDB." + name)));
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                            // Both the profile ban and the IP ban are lifted, so an unban also
                            // frees the address last seen for that player.
                            profilebans.pardon(pp);
                            ipbans.pardon(ip);
                            pl.log.info("Player with the name: "+name+" is now unbanned" );
                        }
                    } else {
                        pl.log.warning("Player with the name: "+name+" cannot be found did he ever join?" );
                    }
                }
            }
        }else if (returnval.contains("nan")){
            this.pl.log.info("No new unbans found for this run");
        }else if (returnval.contains("disabled")){
            this.pl.log.info("The ban system is not enabled on the web end!");
        }else{
            this.pl.log.severe("Mine-Net ban sync failure! "+returnval);
        }
    }

    /**
     * Returns a short message for the caller to show: success, not found, or a failed remote call.
     * Nothing is pardoned locally unless the service first answers with a reply containing "ok".
     */
    public String sendunban(String playername){
        if (this.bansys.isSet("PlayerDB." + playername)) {

            String returnval = comline.sendcmd("remban", playername);
            this.pl.Debug().log("sending unban data: " + returnval, "BanSystem", "Mine-Net");
            InetAddress ip = null;
            OfflinePlayer op = null;
            if (returnval.contains("ok")) {
                this.pl.log.info("unban processed!");
                String uuid = this.bansys.getString("PlayerDB." + playername);
                String ipr = this.bansys.getString("PlayerDBIP." + uuid);
                ProfileBanList profilebans = pl.getServer().getBanList(BanList.Type.PROFILE);
                IpBanList ipbans = pl.getServer().getBanList(BanList.Type.IP);
                // The UUID string comes from PlayerDB; a malformed value makes UUID.fromString
                // throw.
                op = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
                if (op != null) {
                    PlayerProfile pp = op.getPlayerProfile();
                    try {
                        ip = InetAddress.getByName(ipr);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    profilebans.pardon(pp);
                    ipbans.pardon(ip);
                    pl.log.info("Player with the name: " + playername + " is now unbanned");
                    return "Player unbanned!";
                } else {
                    return "User ban Not found";
                }
            } else {
                this.pl.log.severe("Ban Sync Failed!");
                this.pl.log.severe("Details: " + returnval);
                return "Command failed check log for details";
            }
        }else{
            this.pl.log.severe("Unban failed user not found!");
            return "User ban Not found";
        }

    }

    /**
     * Resolves the target either from the online players or from PlayerDB, sends the ban to the
     * service, and records it locally only after a reply containing "ok". An online target is
     * kicked with the reason before the remote call, so the kick happens even when the sync fails.
     * The null expiry passed to addBan makes both bans permanent.
     */
    public void sendban(String playername, String by, String reason){
        Player p = this.pl.getServer().getPlayer(playername);
        UUID uuid = null;
        boolean pass = false;
        PlayerProfile pp = null;
        InetAddress ip = null;
        OfflinePlayer op = null;
        if (p == null){
            if (this.bansys.isSet("PlayerDB." + playername)) {
                op = this.pl.getServer().getOfflinePlayer(UUID.fromString(this.bansys.getString("PlayerDB." + playername)));
                pp = op.getPlayerProfile();
                uuid = op.getUniqueId();
                pass = true;
                try {
                    ip = InetAddress.getByName(this.bansys.getString("PlayerDBIP." + uuid));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }else {
            pp = p.getPlayerProfile();
            uuid = p.getUniqueId();
            p.kickPlayer(reason);
            pass = true;
            try {
                ip = InetAddress.getByName(this.bansys.getString("PlayerDBIP." + uuid));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
            if (pass) {
                // The outgoing layout is name#uuid#by#reason#ip, which differs from the
                // name#uuid#ip#reason#by entries that syncbans reads.
                String bandata = playername + "#" + uuid.toString() + "#" + by + "#" + reason + "#"+this.bansys.getString("PlayerDBIP." + uuid.toString());
                String returnval = comline.sendcmd("addban", bandata);
                this.pl.Debug().log("sending ban data: " + returnval, "BanSystem", "Mine-Net");
                if (returnval.contains("ok")) {
                    this.pl.log.info("Ban registered!");
                    ProfileBanList profilebans = pl.getServer().getBanList(BanList.Type.PROFILE);
                    IpBanList ipbans = pl.getServer().getBanList(BanList.Type.IP);
                    profilebans.addBan(pp, reason, (Date) null, by);
                    ipbans.addBan(ip, reason, (Date) null, by);
                } else {
                    this.pl.log.severe("Ban Sync Failed!");
                    this.pl.log.severe("Details: " + returnval);
                }
            }else{
                this.pl.log.severe("Ban Failure user never joined");
            }

    }

    /**
     * Pulls the full remote ban list and adds any profile or IP ban the server does not already
     * hold, kicking targets who are online. Entries also fill PlayerDB and PlayerDBIP where those
     * are empty, so players banned elsewhere can later be unbanned here by name. Unlike the other
     * calls, success needs the reply to start with "ok!".
     */
    public void syncbans(){

        String returnval = comline.sendcmd("getbans", "get");
        this.pl.Debug().log("Getting bansync data: "+returnval, "BanSystem", "Mine-Net");

        if (returnval.startsWith("ok!")) {
            // The reply looks like "ok!entry/entry/.../".
            String[] splitted = returnval.split("!");
            // Only the text between the first and second '!' is read:
            // "ok!A#u#ip#r#by/B#u2#ip2#r2#by2/" yields the entries "A#u#ip#r#by" and
            // "B#u2#ip2#r2#by2".
            String[] data = splitted[1].split("/");
            int foundmatch = 0;
            ProfileBanList profilebans = pl.getServer().getBanList( BanList.Type.PROFILE );
            IpBanList ipbans = pl.getServer().getBanList( BanList.Type.IP );
            // split drops the trailing empty field after the last '/'.
            for (int i=0; i<data.length;i++){
                String entry = data[i];
                // entry layout: name#uuid#ip#reason#by
                String[] fields = entry.split("#");
                // fields[1] must be a UUID string. An entry with too few '#' fields or a bad UUID
                // throws out of the loop before savefile runs.
                OfflinePlayer p = Bukkit.getOfflinePlayer( UUID.fromString(fields[1]) );
                if ( p != null) {
                if (p.isOnline()){
                    Player pn = Bukkit.getPlayer(UUID.fromString(fields[1]));
                    // The player is kicked with the ban reason even when both bans already exist
                    // locally.
                    pn.kickPlayer(fields[3]);
                }
                    PlayerProfile pp = p.getPlayerProfile();
                    InetAddress ip = null;
                    try {
                        ip = InetAddress.getByName(fields[2]);
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    // The already-banned checks keep repeated syncs from re-adding the same ban.
                    // foundmatch counts profile and IP bans separately, so one entry whose two
                    // bans are both new adds 2.
                    if (!profilebans.isBanned(pp)) {
                        profilebans.addBan(pp, fields[3], (Date) null, fields[4]);
                        this.pl.log.info("Player with the uuid: "+fields[1]+" is now banned by the Mine-Net system Reason: "+fields[3] );
                        foundmatch++;
                    }
                    if (!ipbans.isBanned(ip)){
                        ipbans.addBan(ip, fields[3], (Date) null, fields[4]);
                        this.pl.log.info("Player with the ip: "+fields[2]+" is now banned by the Mine-Net system Reason: "+fields[3] );
                        foundmatch++;
                    }
                    // Existing entries are left as they are, so data recorded by onjoin takes
                    // precedence over the remote list.
                    if (!this.bansys.isSet("PlayerDB."+fields[0])){
                        this.bansys.set("PlayerDB."+fields[0], fields[1]);
                    }
                    if (!this.bansys.isSet("PlayerDBIP."+fields[1])){
                        this.bansys.set("PlayerDBIP."+fields[1], fields[2]);
                    }
                }
            }
            savefile();
            if (foundmatch>0) {
                this.pl.log.info("Banlist sync complete added " + foundmatch + " new bans to the system");
            }
        }else if (returnval.contains("nan")){
            this.pl.log.info("No new bans found for this run");
        }else if (returnval.contains("disabled")){
            this.pl.log.info("The ban system is not enabled on the web end!");
        }else{
            this.pl.log.severe("Mine-Net ban sync failure! "+returnval);
        }
    }
}
