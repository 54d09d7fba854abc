/*
 * Sends a player the Discord link from config. It sends two messages: the configured prefix,
 * colored by hex, then the Discord URL followed by a clickable suffix that opens the same URL and
 * shows help text on hover. Every text, color and the URL are read from the plugin config on each
 * call, so config edits apply without re-creating the executor. Any exception goes to
 * MCGErrorReporter, and the method returns false.
 */
package com.raltador.minenet.commands;

import com.raltador.minenet.NetCore;
import com.raltador.security.MCGErrorReporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Discordcommand implements CommandExecutor {
    private NetCore pl;

    public Discordcommand(NetCore pl) {
        this.pl = pl;

    }

    private static final Pattern pattern = Pattern.compile("#[a-fA-F0-9]{6}");

    // Replaces #RRGGBB codes with hex chat colors, then translates '&' color codes
    public static String hex(String msg) {
        Matcher match = pattern.matcher(msg);
        // The matcher is rebuilt after each replace because the string has changed; the loop stops
        // when no #RRGGBB is left. For example, "#FF0000Join" becomes the text of
        // ChatColor.of("#FF0000") followed by "Join".
        while(match.find()) {
            String color = msg.substring(match.start(), match.end());
            msg = msg.replace(color, ChatColor.of(color)+"");
            match = pattern.matcher(msg);
        }

        // '&' codes are translated after hex codes, so a prefix such as "#00FF00&lHi" gets both
        // the hex color and the bold style.
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', msg);
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try{

        // Non-player senders get no output and true, so Bukkit prints no usage text.
        if (!(sender instanceof Player)) {
            return true;
        } else {
            Player p = (Player)sender;

            String prefix = pl.getConfig().getString("minenet.socialtheme.prefix");
            String urlcolor = pl.getConfig().getString("minenet.socialtheme.urlcolor");
            String suffix = pl.getConfig().getString("minenet.socialtheme.suffix");
            String suffixcolor = pl.getConfig().getString("minenet.socialtheme.suffixcolor");
            String suffixdesc = pl.getConfig().getString("minenet.socialtheme.suffixhelp");

            // ChatColor.of accepts a #RRGGBB string or a color name; a value it cannot parse
            // throws, which ends in the catch below.
            TextComponent clicksuffix = new TextComponent( suffix );
            clicksuffix.setClickEvent( new ClickEvent( ClickEvent.Action.OPEN_URL, pl.getConfig().getString("minenet.socials.discord") ) );
            clicksuffix.setHoverEvent( new HoverEvent( HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(suffixdesc)} ) );
            clicksuffix.setColor(ChatColor.of(suffixcolor));

            TextComponent linkline = new TextComponent( pl.getConfig().getString("minenet.socials.discord") );
            linkline.setColor(ChatColor.of(urlcolor));
            // The suffix is added as an extra of the URL line, so both show as one message while
            // the suffix keeps its own color and click target.
            linkline.addExtra(clicksuffix);

            p.sendMessage(hex(prefix));
            p.spigot().sendMessage(linkline);
            pl.Debug().log("DC Command: "+linkline, "Command", "Mine-Net");
            return true;

        }
    } catch (Exception e) {
            new MCGErrorReporter("Error Catched", e, pl);
            return false;
    }

        }
    }
