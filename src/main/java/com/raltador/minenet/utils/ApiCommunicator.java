package com.raltador.minenet.utils;

import com.raltador.minenet.NetCore;
import com.raltador.security.MCGCommand;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Talks to the Mine-Net web end: every request is a form POST carrying the plugin key and the
 * server name, and the reply body is handed back trimmed.
 */
public class ApiCommunicator {
    private String url;
    private String key;
    private String servername;

    public ApiCommunicator(NetCore pl) {
        // Reads the same three keys that BungeeCore passes to the other constructor.
        this(pl.getConfig().getString("minenet.apiurl"), pl.getConfig().getString("minenet.pluginkey"), pl.getConfig().getString("minenet.servername"));
    }

    public ApiCommunicator(String url, String key, String servername) {
        this.url = url;
        this.key = key;
        this.servername = servername;
    }

    /**
     * The web end cannot be used before a plugin key and a server name are set.
     * @return true when both are set
     */
    public static boolean startupchecks(Logger log, String key, String servername) {
        boolean canstart = true;
        // Only the exact default text fails. A null key or null server name passes both checks.
        if ("Putkeyhere!".equals(key)) {
            canstart = false;
            log.warning("Whoops! we cannot start yet you did not enter your pluginkey yet!");
            log.warning("You can get one from your mine-net dashboard just after logging in");
        }
        // Both checks always run, so every missing setting is reported in one start.
        if ("".equals(servername)) {
            canstart = false;
            log.warning("Whoops! we cannot start yet you did not enter the servername yet!");
            log.warning("The servername is equal to your community name in mine-net");
            log.warning("So if your domain is like mine-net.eu/s/mycommunity then the name is mycommunity");
        }
        return canstart;
    }

    /**
     * Send a command to the web end.
     * @return the reply, or the failure's text when the web end cannot be reached
     */
    public String sendcmd(String cmd, String data) {
        return post("cmd", cmd, "data", data);
    }

    public String mineIDCommunicate(String nick, String uuid, String token, String apikey, String userid) {
        return post("cmd", "mineid", "nick", nick, "uuid", uuid, "token", token, "apikey", apikey, "userid", userid);
    }

    private String post(String... fields) {
        // The key and server pairs always come first. For example, sendcmd("x", "y") posts
        // key=..&server=..&cmd=x&data=y.
        String[] form = new String[fields.length + 4];
        form[0] = "key";
        form[1] = key;
        form[2] = "server";
        form[3] = servername;
        System.arraycopy(fields, 0, form, 4, fields.length);
        try {
            return MCGCommand.postform(url, form);
        } catch (IOException e) {
            // Failure text comes back as an ordinary reply, so callers that compare with "ok"
            // treat it as a failure.
            return e.toString();
        }
    }
}
