/*
 * Handles the player-only manage command, which has two subcommands. "bans" asks the
 * ApiCommunicator for a one-time ban-management link and shows it. "togglecmd" flips one of three
 * boolean flags under minenet.socialtheme.commands and saves the config right away. Each
 * subcommand checks its own permission, and unknown arguments are echoed back in red. Non-players
 * get a refusal message. Any exception is reported through MCGErrorReporter and makes the method
 * return false.
 */
package com.raltador.minenet.commands;

import com.raltador.minenet.NetCore;
import com.raltador.minenet.utils.ApiCommunicator;
import com.raltador.security.MCGErrorReporter;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class managecommand implements CommandExecutor {
    private NetCore pl;
    /**
     * Kept from the constructor and used only by the bans subcommand to reach the remote API.
     */
    private ApiCommunicator comline;

    public managecommand(NetCore pl, ApiCommunicator comline) {
        this.pl = pl;
        this.comline = comline;
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try{
        if (sender instanceof Player) {
            Player p = (Player)sender;
            if (args.length >= 1) {

                // Logs only the first argument, before it is checked, so unknown subcommands are
                // logged too.
                pl.Debug().log("MNG Command: "+args[0], "Command", "Mine-Net");

                // equalsIgnoreCase lets "BANS" or "Bans" select the same branch.
                if (args[0].equalsIgnoreCase("bans")) {

                    if (p.hasPermission("minenet.managebans")) {
                               // The reply is expected to contain "ok" and a '#' before the link.
                               // A reply of "ok#abc" shows "abc" to the player.
                               String returnval  = comline.sendcmd("managebanlink", p.getName());
                               // contains, not equals, so any reply holding "ok" anywhere counts
                               // as success. If that reply has no '#', split returns one element,
                               // index 1 throws, and the catch makes the command return false.
                               if (returnval.contains("ok")) {
                                   p.sendMessage(ChatColor.BLUE+"This link can be used once Do not share the link!");
                                   p.sendMessage(ChatColor.BLUE+returnval.split("#")[1]);
                                } else {
                                   p.sendMessage(ChatColor.RED+"Sorry the link cannot be retreived try again later!");
                               }
                    } else {
                        p.sendMessage(ChatColor.RED+"Missing permission minenet.managebans");

                    }

                } else if (args[0].equalsIgnoreCase("togglecmd")) {

                    if (p.hasPermission("minenet.managesocial")) {

                        // Exactly two arguments are required, so "/manage togglecmd web extra"
                        // gets the usage line.
                        if (args.length == 2) {
                            if (args[1].equalsIgnoreCase("web")) {

                                // getBoolean gives false for a path with no value or default, so
                                // the first toggle of a missing key sets it to true.
                                if(pl.getConfig().getBoolean("minenet.socialtheme.commands.website")) {
                                    pl.getConfig().set("minenet.socialtheme.commands.website", false);
                                    p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" Website command disabled for next restarts");
                                    // saveConfig writes the flipped value to disk; the player is
                                    // told it applies after a restart, since this code only
                                    // changes the stored flag.
                                    pl.saveConfig();
                                } else {
                                    pl.getConfig().set("minenet.socialtheme.commands.website", true);
                                    p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" Website command enabled for next restarts");
                                    pl.saveConfig();
                                }

                            } else if (args[1].equalsIgnoreCase("discord")) {

                                // Same flip-and-save logic as the web branch, applied to the
                                // discord flag.
                                if(pl.getConfig().getBoolean("minenet.socialtheme.commands.discord")) {
                                    pl.getConfig().set("minenet.socialtheme.commands.discord", false);
                                    p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" discord command disabled for next restarts");
                                    pl.saveConfig();
                                } else {
                                    pl.getConfig().set("minenet.socialtheme.commands.discord", true);
                                    p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" discord command enabled for next restarts");
                                    pl.saveConfig();
                                }

                            } else if (args[1].equalsIgnoreCase("map")) {

                                // Same flip-and-save logic, applied to the map flag.
                                if(pl.getConfig().getBoolean("minenet.socialtheme.commands.map")) {
                                    pl.getConfig().set("minenet.socialtheme.commands.map", false);
                                    p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" map command disabled for next restarts");
                                    pl.saveConfig();
                                } else {
                                    pl.getConfig().set("minenet.socialtheme.commands.map", true);
                                    p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" map command enabled for next restarts");
                                    pl.saveConfig();
                                }

                            } else {
                              p.sendMessage(ChatColor.RED+"Unknown argument given: "+args[1]);

                            }
                        } else {
                            p.sendMessage(ChatColor.RED+"/manage togglecmd [map/discord/web]");
                        }
                    } else {
                        p.sendMessage(ChatColor.RED+"Missing permission minenet.managesocial");

                    }

                } else {
                    p.sendMessage(ChatColor.RED+"Unknown argument given: "+args[0]);
                }

            } else {
                // With no arguments, both subcommands are listed as help and the method still
                // returns true.
                p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" /manage bans");
                p.sendMessage(ChatColor.BLUE+"["+ChatColor.WHITE+"Mine-Net"+ChatColor.BLUE+"]"+ChatColor.WHITE+" /manage togglecmd [map/discord/web]");
            }
            return true;

        } else {

            // The ban link and the toggles are tied to a Player, so console senders only get this
            // message.
            sender.sendMessage("This command only works ingame!");
            return true;
        }
    } catch (Exception e) {
    new MCGErrorReporter("Error Catched", e, this.pl);
    return false;
}
}
}
