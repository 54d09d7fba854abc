/*
 * Forwards a ban request to the component returned by getbs(), with the first argument as the
 * target name and the remaining arguments as the reason. Players need the minenet.banuser
 * permission and are named as the issuer. Any other sender is recorded as "Operator". Fewer than
 * two arguments only prints a usage line.
 */
package com.raltador.minenet.commands;

import com.raltador.minenet.NetCore;
import com.raltador.security.MCGErrorReporter;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class bancommand implements CommandExecutor {
    private NetCore pl;

    public bancommand(NetCore pl) {
        this.pl = pl;
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try{
        if (sender instanceof Player) {
            Player p = (Player)sender;

            // Without the permission the player gets a message and true, so Bukkit shows no usage
            // text.
            if (!p.hasPermission("minenet.banuser")) {
                p.sendMessage(ChatColor.RED + " Access Denied!");
                return true;
            }

            if (args.length >= 2) {

                String nametoban = args[0];

                StringBuilder sb = new StringBuilder();

                // Joins args[1..] with single spaces and trims the trailing one: "/ban Steve
                // griefing spawn" gives name "Steve" and reason "griefing spawn".
                for (int i = 1; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                String allArgs = sb.toString().trim();

                pl.Debug().log("RunBan "+nametoban+" F: "+p.getName()+" R: "+allArgs, "Command", "Mine-Net");
                pl.getbs().sendban(nametoban, p.getName(), allArgs);

            } else {
                p.sendMessage(ChatColor.GOLD+"/ban usertoban reason");
            }
            return true;

        } else {

            if (args.length >= 2) {

                String nametoban = args[0];

                StringBuilder sb = new StringBuilder();

                for (int i = 1; i < args.length; i++) {
                    sb.append(args[i]).append(" ");
                }
                String allArgs = sb.toString().trim();

                // On the console path the ban is sent before the debug log, so a throwing sendban
                // skips the log line.
                pl.getbs().sendban(nametoban, "Operator", allArgs);
                pl.Debug().log("RunBan "+nametoban+" F: OPERATOR R: "+allArgs, "Command", "Mine-Net");

            } else {
                sender.sendMessage("/ban usertoban reason");
            }

            return true;
        }
    } catch (Exception e) {
    new MCGErrorReporter("Error Catched", e, pl);
    return false;
}
}
}
