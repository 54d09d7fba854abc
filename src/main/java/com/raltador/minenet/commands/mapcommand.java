/*
 * Sends a player the map link from config, built the same way as the other social commands. It
 * sends the color-translated prefix, then the map URL with a clickable, hover-described suffix
 * that opens the URL. The method first checks that minenet.socials.map is set and does nothing
 * when it is not. Theme values and the URL are read from config on every call. Exceptions go to
 * MCGErrorReporter and make the method return false.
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

public class mapcommand implements CommandExecutor {
    private NetCore pl;

    public mapcommand(NetCore pl) {
        this.pl = pl;
    }

    private static final Pattern pattern = Pattern.compile("#[a-fA-F0-9]{6}");

    // Replaces #RRGGBB codes with hex chat colors, then translates '&' color codes
    public static String hex(String msg) {
        Matcher match = pattern.matcher(msg);
        // Each found code is replaced everywhere in the string, and the matcher is rebuilt over
        // the new text. The loop therefore ends once no #RRGGBB is left, and duplicate codes are
        // handled in one pass.
        while(match.find()) {
            String color = msg.substring(match.start(), match.end());
            msg = msg.replace(color, ChatColor.of(color)+"");
            match = pattern.matcher(msg);
        }

        // Hex codes are replaced before '&' codes are translated, so a prefix can mix "#A1B2C3"
        // and "&l" styles.
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', msg);
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try{
        // Non-player senders get no output and true.
        if (!(sender instanceof Player)) {
            return true;
        } else {
            Player p = (Player)sender;

            // When the map URL is not set, the command returns quietly. No component is built, and
            // no ClickEvent with a missing URL is created.
            if(!pl.getConfig().isSet("minenet.socials.map"))
            {
                return true;
            }
            String prefix = pl.getConfig().getString("minenet.socialtheme.prefix");
            String urlcolor = pl.getConfig().getString("minenet.socialtheme.urlcolor");
            String suffix = pl.getConfig().getString("minenet.socialtheme.suffix");
            String suffixcolor = pl.getConfig().getString("minenet.socialtheme.suffixcolor");
            String suffixdesc = pl.getConfig().getString("minenet.socialtheme.suffixhelp");

            TextComponent clicksuffix = new TextComponent( suffix );
            clicksuffix.setClickEvent( new ClickEvent( ClickEvent.Action.OPEN_URL, pl.getConfig().getString("minenet.socials.map") ) );
            clicksuffix.setHoverEvent( new HoverEvent( HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(suffixdesc)} ) );
            // The suffix color goes through ChatColor.of, so either a name or #RRGGBB works. A
            // value it cannot parse throws, and the catch reports it.
            clicksuffix.setColor(ChatColor.of(suffixcolor));

            TextComponent linkline = new TextComponent( pl.getConfig().getString("minenet.socials.map") );
            linkline.setColor(ChatColor.of(urlcolor));
            // Attaching the suffix as an extra keeps the URL and the clickable suffix on one chat
            // line.
            linkline.addExtra(clicksuffix);

            p.sendMessage(hex(prefix));
            p.spigot().sendMessage(linkline);
            // Logs the component's toString form, not the plain URL.
            pl.Debug().log("MP Command: "+linkline, "Command", "Mine-Net");
            return true;

        }
    } catch (Exception e) {
    new MCGErrorReporter("Error Catched", e, this.pl);
    return false;
}
}
}
