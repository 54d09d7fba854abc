/*
 * Forwards an unban request for one name to the component returned by getbs(). Players need the
 * minenet.unbanuser permission and see the string that sendunban returns. For other senders that
 * return value is discarded, and they get only the usage line when the argument count is wrong.
 * Exceptions are reported through MCGErrorReporter, and the method returns false.
 */
package com.raltador.minenet.commands;

import com.raltador.minenet.NetCore;
import com.raltador.security.MCGErrorReporter;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class unbancommand implements CommandExecutor {
    private NetCore pl;

    public unbancommand(NetCore pl) {
        this.pl = pl;
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try{
        if (sender instanceof Player) {
            Player p = (Player)sender;

            if (!p.hasPermission("minenet.unbanuser")) {
                p.sendMessage(ChatColor.RED + " Access Denied!");
                return true;
            }

            // Exactly one argument is accepted, so a name followed by any extra word gets the
            // usage line instead.
            if (args.length == 1) {

                String nametounban = args[0];

                // The result of sendunban is used directly as the chat reply to the player.
                p.sendMessage(pl.getbs().sendunban(nametounban));
                pl.Debug().log("Unban Command: "+nametounban, "Command", "Mine-Net");
                return true;

            } else {
                p.sendMessage(ChatColor.GOLD+"/unban usertoban");
                return true;
            }

        } else {

            if (args.length == 1) {

                String nametounban = args[0];

                // The console path calls the same unban but ignores its result, so the console
                // sees no confirmation.
                pl.getbs().sendunban(nametounban);
                pl.Debug().log("Unban Command: "+nametounban, "Command", "Mine-Net");

            } else {
                sender.sendMessage("/unban usertoban");
            }

            return true;
        }
    } catch (Exception e) {
    new MCGErrorReporter("Error Catched", e, pl);
    return false;
}
}
}
