/*
 * Links a player's account to Mine-ID using a token they paste in. The token has the form
 * "<userid>-<token>". The command works only for in-game players and only when the server runs in
 * online mode. The two parts of the token, together with the player's name and UUID, go through
 * the ApiCommunicator. Each known reply string is mapped to a friendly message, and any other
 * reply is shown to the player as is. Exceptions are passed to MCGErrorReporter, and the method
 * returns false.
 */
package com.raltador.minenet.commands;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;
import com.raltador.security.MCGErrorReporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class mineID implements CommandExecutor {
    private ApiCommunicator comline;
    private NetCore pl;

    public mineID(NetCore pl, ApiCommunicator comline) {
        this.pl = pl;

        this.comline = comline;
    }

    private static final Pattern pattern = Pattern.compile("#[a-fA-F0-9]{6}");

    // Replaces #RRGGBB codes with hex chat colors, then translates '&' color codes
    public static String hex(String msg) {
        // Same hex-then-'&' color translation as in the social commands: every #RRGGBB match is
        // replaced in place and the matcher is rebuilt until none remain.
        Matcher match = pattern.matcher(msg);
        while(match.find()) {
            String color = msg.substring(match.start(), match.end());
            msg = msg.replace(color, ChatColor.of(color)+"");
            match = pattern.matcher(msg);
        }

        return org.bukkit.ChatColor.translateAlternateColorCodes('&', msg);
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try{
        if (sender instanceof Player) {

            Player p = (Player)sender;
            String nick = p.getName();
            // The UUID is sent as a string along with the name to identify the account on the API
            // side.
            String uuid = p.getUniqueId().toString();

            // The command runs only in online mode, since offline-mode names and UUIDs are not
            // authenticated by Mojang.
            if (pl.getServer().getOnlineMode()) {
                if (args.length == 1) {

                    String rawtoken = args[0];

                    // Token format is "<userid>-<token>"
                    String[] parts = rawtoken.split("-");
                    if (parts.length < 2) {
                        p.sendMessage(org.bukkit.ChatColor.RED + "Usage: /mineid TOKEN");
                        return true;
                    }
                    String token = parts[1];
                    String userid = parts[0];

                    // Call order is name, UUID, token, key, user id; the token and user id are
                    // given in the reverse of their order in the pasted string.
                    String result = comline.mineIDCommunicate(nick, uuid, token, "YOUR_API_KEY", userid);

                    // Every comparison uses equalsIgnoreCase, so "ALLOK" or "forbidden" match too.
                    // A null reply throws here and ends in the catch.
                    if (result.equalsIgnoreCase("allok")) {
                        p.sendMessage(org.bukkit.ChatColor.GREEN + "Success! you can now login using Mine-ID have fun!");
                    } else if (result.equalsIgnoreCase("alreadyexists")) {
                        p.sendMessage(org.bukkit.ChatColor.RED + "You already activated your account or your account is already in use");
                    } else if (result.equalsIgnoreCase("usertokeninvalid")) {
                        p.sendMessage(org.bukkit.ChatColor.RED + "You provided a invalid Token try again! (Code: 01)");
                    } else if (result.equalsIgnoreCase("tokeninvalid")) {
                        p.sendMessage(org.bukkit.ChatColor.RED + "You provided a invalid Token try again! (Code: 02)");
                    } else if (result.equalsIgnoreCase("Forbidden")) {
                        p.sendMessage(org.bukkit.ChatColor.RED + "Warning! this plugin is falsely using the API or the server is using a outdated version of the api try again later!");
                        p.sendMessage(org.bukkit.ChatColor.RED + "Contact your server owner if you think this is a error.");
                    } else {
                        // An unrecognized reply, such as an error text from the API, is shown in
                        // red exactly as received.
                        p.sendMessage(org.bukkit.ChatColor.RED + result);
                    }
                } else {
                    p.sendMessage(org.bukkit.ChatColor.RED + "Usage: /mineid TOKEN");
                }
            } else {
                p.sendMessage(org.bukkit.ChatColor.RED + "Sorry this server is in Offline mode Mine-ID is therefore disabled");
                p.sendMessage(org.bukkit.ChatColor.RED + "Contact your server owner if you think this is a error.");
            }

            return true;
        } else {

            sender.sendMessage("Command only for ingame players!");
            return true;
        }
    } catch (Exception e) {
    new MCGErrorReporter("Error Catched", e, pl);
    return false;
}
}
}
